/*
 * Reads and writes WireLocateScan as a JSON object with the required keys ts, wifi and cell. The
 * two lists go through list adapters for WireWifi and WireCell, resolved from the supplied Moshi
 * instance. Parsing accepts the keys in any order, skips unknown keys, and throws on null or
 * absent values. Writing emits the three keys in a fixed order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class WireLocateScanJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireLocateScan>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ts",
      "wifi",
      "cell")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ts")

  /**
   * Types.newParameterizedType describes List<WireWifi>, so Moshi builds a list adapter that
   * delegates each element to the WireWifi adapter.
   */
  private val listOfWireWifiAdapter: JsonAdapter<List<WireWifi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WireWifi::class.java), emptySet(),
      "wifi")

  private val listOfWireCellAdapter: JsonAdapter<List<WireCell>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, WireCell::class.java), emptySet(),
      "cell")

  /**
   * The capacity of 36 equals 21 + 14 + 1, the length of "GeneratedJsonAdapter(WireLocateScan)".
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("WireLocateScan").append(')') }

  override fun fromJson(reader: JsonReader): WireLocateScan {
    var ts: String? = null
    var wifi: List<WireWifi>? = null
    var cell: List<WireCell>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            ts = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
        }
        1 -> {
            // A null list throws rather than becoming empty, so an empty array must be sent
            // instead.
            wifi = listOfWireWifiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("wifi", "wifi", reader)
        }
        2 -> {
            cell = listOfWireCellAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cell",
                "cell", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"ts":"x","wifi":[]} fails here with missingProperty for cell.
    return WireLocateScan(
        ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
        wifi = wifi ?: throw Util.missingProperty("wifi", "wifi", reader),
        cell = cell ?: throw Util.missingProperty("cell", "cell", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: WireLocateScan?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ts")
    stringAdapter.toJson(writer, value_.ts)
    writer.name("wifi")
    listOfWireWifiAdapter.toJson(writer, value_.wifi)
    writer.name("cell")
    listOfWireCellAdapter.toJson(writer, value_.cell)
    writer.endObject()
  }
}
