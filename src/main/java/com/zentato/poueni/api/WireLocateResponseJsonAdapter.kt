/*
 * Converts WireLocateResponse to and from a JSON object with seven required keys. fromJson reads
 * the keys in any order into nullable locals. It rejects explicit nulls, skips unknown keys, then
 * builds the object and throws if any key never appeared. toJson always writes all seven keys in a
 * fixed order. The delegate adapters come from the Moshi instance passed in, and each is shared by
 * every field of its type.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class WireLocateResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireLocateResponse>() {
  /**
   * The order here fixes the indexes selectName returns: 0 is "lat" and 6 is "latencyMs".
   * Reordering these names means the when branches in fromJson must be renumbered to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lat",
      "lng", "accuracyM", "confidence", "modelVersion", "matchedNeighbours", "latencyMs")

  /**
   * This single adapter reads and writes all four Double fields: lat, lng, accuracyM and
   * confidence.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "lat")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "modelVersion")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "matchedNeighbours")

  /**
   * The capacity of 40 is exactly the length of "GeneratedJsonAdapter(WireLocateResponse)", which
   * is 21 + 18 + 1 characters.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("WireLocateResponse").append(')') }

  override fun fromJson(reader: JsonReader): WireLocateResponse {
    // Every local starts null so that a null after the loop means the key was absent. A key that
    // repeats simply overwrites its earlier value.
    var lat: Double? = null
    var lng: Double? = null
    var accuracyM: Double? = null
    var confidence: Double? = null
    var modelVersion: String? = null
    var matchedNeighbours: Int? = null
    var latencyMs: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a name not listed there.
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null throws unexpectedNull at once. This is a separate error from a missing
            // key, which is only detected after the loop.
            lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                reader)
        }
        1 -> {
            lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                reader)
        }
        2 -> {
            accuracyM = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accuracyM",
                "accuracyM", reader)
        }
        3 -> {
            confidence = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confidence",
                "confidence", reader)
        }
        4 -> {
            modelVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelVersion", "modelVersion", reader)
        }
        5 -> {
            matchedNeighbours = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("matchedNeighbours", "matchedNeighbours", reader)
        }
        6 -> {
            latencyMs = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latencyMs",
                "latencyMs", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Returning -1 leaves the name unconsumed, so skipName consumes it first. skipValue then
          // discards the whole value, including nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are checked in declaration order, so the first absent one is reported. For
    // example, a body with only lat and lng fails on accuracyM.
    return WireLocateResponse(
        lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
        lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
        accuracyM = accuracyM ?: throw Util.missingProperty("accuracyM", "accuracyM", reader),
        confidence = confidence ?: throw Util.missingProperty("confidence", "confidence", reader),
        modelVersion = modelVersion ?: throw Util.missingProperty("modelVersion", "modelVersion",
            reader),
        matchedNeighbours = matchedNeighbours ?: throw Util.missingProperty("matchedNeighbours",
            "matchedNeighbours", reader),
        latencyMs = latencyMs ?: throw Util.missingProperty("latencyMs", "latencyMs", reader)
    )
  }

  /**
   * A null value throws instead of writing JSON null; callers needing nulls must use nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: WireLocateResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Output key order is fixed here regardless of input order, and unknown keys read earlier are
    // not kept.
    writer.beginObject()
    writer.name("lat")
    doubleAdapter.toJson(writer, value_.lat)
    writer.name("lng")
    doubleAdapter.toJson(writer, value_.lng)
    writer.name("accuracyM")
    doubleAdapter.toJson(writer, value_.accuracyM)
    writer.name("confidence")
    doubleAdapter.toJson(writer, value_.confidence)
    writer.name("modelVersion")
    stringAdapter.toJson(writer, value_.modelVersion)
    writer.name("matchedNeighbours")
    intAdapter.toJson(writer, value_.matchedNeighbours)
    writer.name("latencyMs")
    intAdapter.toJson(writer, value_.latencyMs)
    writer.endObject()
  }
}
