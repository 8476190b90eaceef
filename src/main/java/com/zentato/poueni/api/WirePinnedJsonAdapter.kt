/*
 * Converts between a JSON object with "lat" and "lng" numbers and a WirePinned value, with one
 * Moshi Double adapter handling both coordinates. Reading accepts the keys in any order, skips
 * unknown keys and throws on a null or absent coordinate. Writing emits lat then lng and rejects a
 * null value.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WirePinnedJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WirePinned>() {
    /**
     * The order of these strings fixes the indexes that selectName returns (0 for "lat", 1 for
     * "lng"), so any reordering must be matched in the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("lat", "lng")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "lat")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("WirePinned").append(')')
    }

    override fun fromJson(reader: JsonReader): WirePinned {
        // Each local stays null until its key is read, which is how a missing key is detected
        // after the loop; a repeated key overwrites, so {"lat":1,"lat":3,"lng":0} gives lat 3.0.
        var lat: Double? = null
        var lng: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                        reader)
                1 -> lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WirePinned(
            lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
            lng = lng ?: throw Util.missingProperty("lng", "lng", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: WirePinned?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.endObject()
    }
}
