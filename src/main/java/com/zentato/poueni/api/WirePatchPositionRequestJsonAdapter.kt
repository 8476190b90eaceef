/*
 * Reads and writes WirePatchPositionRequest as a JSON object with two required, non-null keys, lat
 * and lng. One Double adapter handles both keys. Unknown keys are skipped on read, and writing
 * always emits lat before lng.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class WirePatchPositionRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WirePatchPositionRequest>() {
  /**
   * selectName maps "lat" to 0 and "lng" to 1, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lat",
      "lng")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "lat")

  /**
   * The capacity of 46 equals 21 + 24 + 1, the length of
   * "GeneratedJsonAdapter(WirePatchPositionRequest)".
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("WirePatchPositionRequest").append(')') }

  override fun fromJson(reader: JsonReader): WirePatchPositionRequest {
    var lat: Double? = null
    var lng: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                reader)
        }
        1 -> {
            lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"lat":1.5} reaches this point with lng still null and throws missingProperty
    // for lng.
    return WirePatchPositionRequest(
        lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
        lng = lng ?: throw Util.missingProperty("lng", "lng", reader)
    )
  }

  /**
   * Passing null throws NullPointerException; wrap the adapter with nullSafe to write JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: WirePatchPositionRequest?) {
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
