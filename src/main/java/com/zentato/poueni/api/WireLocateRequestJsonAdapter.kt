/*
 * Converts WireLocateRequest to and from a JSON object with a single required scan key, delegating
 * the nested value to Moshi's WireLocateScan adapter. Because no property has a default, there is
 * no mask and no reflection: fromJson always calls the constructor directly once the object
 * closes.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

// JsonAdapter for WireLocateRequest
class WireLocateRequestJsonAdapter(moshi: Moshi) : JsonAdapter<WireLocateRequest>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("scan")

    private val wireLocateScanAdapter: JsonAdapter<WireLocateScan> =
        moshi.adapter(WireLocateScan::class.java, emptySet(), "scan")

    override fun toString(): String = "GeneratedJsonAdapter(WireLocateRequest)"

    override fun fromJson(reader: JsonReader): WireLocateRequest {
        var scan: WireLocateScan? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // A null scan is rejected here, while a missing scan key is detected only after
                // endObject; unknown keys are skipped in the branch above.
                0 -> scan =
                    wireLocateScanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("scan", "scan", reader)
            }
        }
        reader.endObject()
        return WireLocateRequest(scan = scan ?: throw Util.missingProperty("scan", "scan", reader))
    }

    /**
     * A null value_ throws, so callers that need null support wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: WireLocateRequest?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("scan")
        wireLocateScanAdapter.toJson(writer, value_.scan)
        writer.endObject()
    }
}
