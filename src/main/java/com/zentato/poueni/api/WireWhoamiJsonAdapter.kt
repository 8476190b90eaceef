/*
 * Reads and writes WireWhoami JSON with Moshi, matching keys by their position in options and
 * skipping unknown ones.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("PropertyName")
internal class WireWhoamiJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireWhoami>() {
  /**
   * Positions 0 and 1 here are the values selectName returns to the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("tenantId", "tenantName")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tenantId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "tenantName")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("WireWhoami").append(')') }

  override fun fromJson(reader: JsonReader): WireWhoami {
    var tenantId: String? = null
    var tenantName: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          tenantId = stringAdapter.fromJson(reader)
          // A literal null for tenantId fails immediately, while an absent key is caught after
          // endObject.
          if (tenantId == null) {
            throw Util.unexpectedNull("tenantId", "tenantId", reader)
          }
        }
        // An absent key and a JSON null both leave tenantName null, since the constructor has no
        // default for it and is called directly.
        1 -> tenantName = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    if (tenantId == null) {
      throw Util.missingProperty("tenantId", "tenantId", reader)
    }
    return WireWhoami(tenantId, tenantName)
  }

  /**
   * Throws rather than writing null for a missing value, so callers needing null support must wrap
   * the adapter with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: WireWhoami?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tenantId")
    stringAdapter.toJson(writer, value_.tenantId)
    writer.name("tenantName")
    nullableStringAdapter.toJson(writer, value_.tenantName)
    writer.endObject()
  }
}
