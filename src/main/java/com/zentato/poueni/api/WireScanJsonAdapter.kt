/*
 * Converts WireScan to and from JSON, handing ts to a String adapter and each list to a List
 * adapter that Moshi builds for the element type. No property has a default, so fromJson needs no
 * mask and no reflection: it collects the three values and then calls the constructor directly.
 * toJson writes ts, wifi and cell in that order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier")
public class WireScanJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireScan>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ts", "wifi", "cell")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ts")

  /**
   * Types.newParameterizedType gives Moshi the full List<WireWifi> type, so the returned adapter
   * parses each element with whatever adapter Moshi resolves for WireWifi.
   */
  private val listOfWireWifiAdapter: JsonAdapter<List<WireWifi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WireWifi::class.java), emptySet(),
      "wifi")

  private val listOfWireCellAdapter: JsonAdapter<List<WireCell>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WireCell::class.java), emptySet(),
      "cell")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("WireScan").append(')')
  }

  override fun fromJson(reader: JsonReader): WireScan {
    var ts: String? = null
    var wifi: List<WireWifi>? = null
    var cell: List<WireCell>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> ts = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
        // A JSON null for a list throws unexpectedNull at once, while an empty array is accepted
        // as an empty list.
        1 -> wifi = listOfWireWifiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("wifi",
            "wifi", reader)
        2 -> cell = listOfWireCellAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cell",
            "cell", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing names are detected only here, after endObject, and the first one missing in ts,
    // wifi, cell order is the one reported.
    return WireScan(
        ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
        wifi = wifi ?: throw Util.missingProperty("wifi", "wifi", reader),
        cell = cell ?: throw Util.missingProperty("cell", "cell", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: WireScan?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ts")
    stringAdapter.toJson(writer, value.ts)
    writer.name("wifi")
    listOfWireWifiAdapter.toJson(writer, value.wifi)
    writer.name("cell")
    listOfWireCellAdapter.toJson(writer, value.cell)
    writer.endObject()
  }
}
