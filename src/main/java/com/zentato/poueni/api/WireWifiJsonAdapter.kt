/*
 * Converts WireWifi to and from JSON with Moshi, using separate adapters for required and nullable
 * String and Int fields. fromJson gathers fields by their index in options, skips unknown keys,
 * and calls the constructor directly because no property has a default. toJson writes all five
 * keys in declaration order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("PropertyName")
internal class WireWifiJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireWifi>() {
  /**
   * The order here fixes the indices 0 to 4 used by the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bssid", "rssi", "ssidHash",
      "channel", "freqMhz")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "bssid")

  /**
   * The primitive int adapter backs the required rssi, while channel and freqMhz use the boxed
   * adapter so they can hold null.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "rssi")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "ssidHash")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "channel")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("WireWifi").append(')') }

  override fun fromJson(reader: JsonReader): WireWifi {
    var bssid: String? = null
    // Kept as a boxed Int? so that null can mean the key never appeared, which is checked after
    // endObject.
    var rssi: Int? = null
    var ssidHash: String? = null
    var channel: Int? = null
    var freqMhz: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          bssid = stringAdapter.fromJson(reader)
          if (bssid == null) {
            throw Util.unexpectedNull("bssid", "bssid", reader)
          }
        }
        1 -> {
          rssi = intAdapter.fromJson(reader)
          if (rssi == null) {
            throw Util.unexpectedNull("rssi", "rssi", reader)
          }
        }
        // The three optional fields have no null check, so an absent key and a JSON null both
        // leave them null.
        2 -> ssidHash = nullableStringAdapter.fromJson(reader)
        3 -> channel = nullableIntAdapter.fromJson(reader)
        4 -> freqMhz = nullableIntAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    if (bssid == null) {
      throw Util.missingProperty("bssid", "bssid", reader)
    }
    if (rssi == null) {
      throw Util.missingProperty("rssi", "rssi", reader)
    }
    return WireWifi(
        bssid = bssid,
        rssi = rssi,
        ssidHash = ssidHash,
        channel = channel,
        freqMhz = freqMhz
    )
  }

  /**
   * Throws on a null value instead of writing null; wrap the adapter with nullSafe to accept
   * nullable values.
   */
  override fun toJson(writer: JsonWriter, value_: WireWifi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bssid")
    stringAdapter.toJson(writer, value_.bssid)
    writer.name("rssi")
    intAdapter.toJson(writer, value_.rssi)
    writer.name("ssidHash")
    nullableStringAdapter.toJson(writer, value_.ssidHash)
    writer.name("channel")
    nullableIntAdapter.toJson(writer, value_.channel)
    writer.name("freqMhz")
    nullableIntAdapter.toJson(writer, value_.freqMhz)
    writer.endObject()
  }
}
