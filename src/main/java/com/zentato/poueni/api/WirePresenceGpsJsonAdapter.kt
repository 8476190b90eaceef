/*
 * Reads and writes WirePresenceGps as a JSON object with "lat", "lng" and "accuracyM". Coordinates
 * pass through a Double adapter and accuracyM through a Float adapter, both taken from the Moshi
 * instance passed in. fromJson collects each key into a nullable local and skips unknown keys. It
 * builds the value only after endObject and throws if any of the three is null or missing. toJson
 * writes the keys in that same order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WirePresenceGpsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WirePresenceGps>() {
    private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng", "accuracyM")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "lat")

    /**
     * accuracyM is a Float field, so it needs its own adapter rather than the shared Double one.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
            emptySet(), "accuracyM")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("WirePresenceGps").append(')')
    }

    override fun fromJson(reader: JsonReader): WirePresenceGps {
        var lat: Double? = null
        var lng: Double? = null
        var accuracyM: Float? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                        reader)
                1 -> lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                        reader)
                // A JSON null throws at once. An absent key only throws after the object is
                // closed, so {"lat":1,"lng":2} fails with a missing-property error naming
                // accuracyM.
                2 -> accuracyM = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accuracyM", "accuracyM", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WirePresenceGps(
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
            accuracyM = accuracyM ?: throw Util.missingProperty("accuracyM", "accuracyM", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: WirePresenceGps?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("accuracyM")
        floatAdapter.toJson(writer, value_.accuracyM)
        writer.endObject()
    }
}
