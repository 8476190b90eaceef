/*
 * Reads and writes WirePresenceMl as a JSON object with "lat", "lng" and "confidence", and all
 * three go through one shared Double adapter from Moshi. fromJson fills nullable locals as the
 * keys appear, in any order, and skips unknown keys. It checks for absent fields only once the
 * object has been closed. toJson refuses a null value and writes the three keys in a fixed order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WirePresenceMlJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WirePresenceMl>() {
    private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng", "confidence")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "lat")

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("WirePresenceMl").append(')')
    }

    override fun fromJson(reader: JsonReader): WirePresenceMl {
        var lat: Double? = null
        var lng: Double? = null
        var confidence: Double? = null

        reader.beginObject()
        // The loop ends at the closing brace. For {"lat":1,"lng":2,"confidence":0.8,"src":"x"} the
        // "src" entry is skipped and the result is WirePresenceMl(1.0, 2.0, 0.8).
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                        reader)
                1 -> lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                        reader)
                2 -> confidence = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confidence", "confidence", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WirePresenceMl(
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
            confidence = confidence ?: throw Util.missingProperty("confidence", "confidence",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: WirePresenceMl?) {
        // Nullable values have to go through nullSafe(), which deals with null before this adapter
        // is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("confidence")
        doubleAdapter.toJson(writer, value_.confidence)
        writer.endObject()
    }
}
