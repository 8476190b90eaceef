/*
 * Maps WireDeviceEventRequest to and from a JSON object with the keys deviceId, kind, batteryPct,
 * lat and lng. fromJson requires both strings and rejects a JSON null or an absent key for either.
 * The three nullable fields accept null and are tracked in a bitmask, so absent ones take their
 * null defaults through the reflective defaults constructor. toJson writes every key and passes
 * nulls to the nullable adapters.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireDeviceEventRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireDeviceEventRequest>() {
  @Volatile
  private var constructorRef: Constructor<WireDeviceEventRequest>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "kind", "batteryPct",
      "lat", "lng")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "batteryPct")

  /**
   * One adapter serves both lat and lng.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "lat")

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("WireDeviceEventRequest").append(')')
  }

  public override fun fromJson(reader: JsonReader): WireDeviceEventRequest {
    var deviceId: String? = null
    var kind: String? = null
    var batteryPct: Int? = null
    var lat: Double? = null
    var lng: Double? = null
    // Bits 2, 3 and 4 stand for batteryPct, lat and lng, the parameters with defaults. deviceId
    // and kind have no defaults, so their bits are never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
            "deviceId", reader)
        1 -> kind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind", "kind",
            reader)
        2 -> {
          // A JSON null here is kept and still clears the bit, because the key was given
          // explicitly.
          batteryPct = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          lat = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          lng = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe3 is -1 with bits 2, 3 and 4 cleared, so the constructor is called directly only
    // when all three keys appear. With only batteryPct present the mask is 0xfffffffb, and lat and
    // lng come from their null defaults.
    if (mask0 == 0xffffffe3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return WireDeviceEventRequest(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        kind = kind ?: throw Util.missingProperty("kind", "kind", reader),
        batteryPct = batteryPct,
        lat = lat,
        lng = lng
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "RedundantSuppression")
      val localConstructor: Constructor<WireDeviceEventRequest> = this.constructorRef ?:
          (WireDeviceEventRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
          Double::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it })
      return localConstructor.newInstance(
          deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
          kind ?: throw Util.missingProperty("kind", "kind", reader),
          batteryPct,
          lat,
          lng,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: WireDeviceEventRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in declaration order, whichever of them were present when read.
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value.deviceId)
    writer.name("kind")
    stringAdapter.toJson(writer, value.kind)
    writer.name("batteryPct")
    nullableIntAdapter.toJson(writer, value.batteryPct)
    writer.name("lat")
    nullableDoubleAdapter.toJson(writer, value.lat)
    writer.name("lng")
    nullableDoubleAdapter.toJson(writer, value.lng)
    writer.endObject()
  }
}
