/*
 * Converts WireReplayEvalRow to and from JSON objects keyed by the names in options. fromJson
 * makes one pass over the object. It sends each recognised name, by its options index, to a typed
 * delegate adapter taken from Moshi at construction, and clears a bit in mask0 for each of heldOut
 * through status that it sees. If all seven were seen it calls the constructor directly; otherwise
 * it calls the defaults constructor reflectively and caches it in constructorRef. toJson writes
 * the eleven properties in a fixed order through the same delegates.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier")
public class WireReplayEvalRowJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireReplayEvalRow>() {
  /**
   * The position of each name is the index that selectName returns, so reordering this list
   * requires renumbering the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "ts", "lat", "lng",
      "heldOut", "predictedLat", "predictedLng", "accuracyM", "errorM", "matchedNeighbours",
      "status")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ts")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "lat")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "heldOut")

  /**
   * Unlike doubleAdapter, a JSON null read through this delegate is kept as null instead of
   * raising unexpectedNull.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "predictedLat")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "matchedNeighbours")

  /**
   * Caches the defaults constructor after its first lookup; if two threads race, both look it up
   * and each stores an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<WireReplayEvalRow>? = null

  /**
   * 39 is the exact length of the result: 21 characters of prefix, 17 of the class name and 1 for
   * the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("WireReplayEvalRow").append(')')
  }

  override fun fromJson(reader: JsonReader): WireReplayEvalRow {
    var id: Long? = null
    var ts: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var heldOut: Boolean? = false
    var predictedLat: Double? = null
    var predictedLng: Double? = null
    var accuracyM: Double? = null
    var errorM: Double? = null
    var matchedNeighbours: Int? = 0
    var status: String? = null
    // Bit n stands for constructor parameter n and stays set while that parameter is unread;
    // branches 4 to 10 clear bits 4 to 10.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> ts = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
        2 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat", reader)
        3 -> lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng", reader)
        4 -> {
          heldOut = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heldOut",
              "heldOut", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // An explicit JSON null here clears bit 5 and yields predictedLat = null, whereas an
          // absent key leaves the bit set so the class default applies.
          predictedLat = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          predictedLng = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          accuracyM = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          errorM = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          matchedNeighbours = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("matchedNeighbours", "matchedNeighbours", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff80f is -1 with bits 4 to 10 (0x7f0) cleared, while bits 0 to 3 belong to id, ts, lat
    // and lng and are never cleared. Example: an object lacking only status keeps bit 10 set,
    // giving 0xfffffc0f, so the reflective branch runs.
    if (mask0 == 0xfffff80f.toInt()) {
      // All parameters with defaults are present.
      return WireReplayEvalRow(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
        lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
        lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
        heldOut = heldOut!!,
        predictedLat = predictedLat,
        predictedLng = predictedLng,
        accuracyM = accuracyM,
        errorM = errorM,
        matchedNeighbours = matchedNeighbours!!,
        status = status as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<WireReplayEvalRow> =
          this.constructorRef ?:
          WireReplayEvalRow::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Double::class.javaObjectType,
          Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
          Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow parameter order, then mask0, so the constructor applies defaults wherever
      // a bit is still set and ignores the initial false and 0 in those slots; the final null
      // fills the marker parameter.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          ts ?: throw Util.missingProperty("ts", "ts", reader),
          lat ?: throw Util.missingProperty("lat", "lat", reader),
          lng ?: throw Util.missingProperty("lng", "lng", reader),
          heldOut,
          predictedLat,
          predictedLng,
          accuracyM,
          errorM,
          matchedNeighbours,
          status,
          mask0,
          null
      )
    }
  }

  /**
   * For the four nullable doubles, a null value is written as a JSON null or dropped together with
   * its name, depending on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: WireReplayEvalRow?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value.id)
    writer.name("ts")
    stringAdapter.toJson(writer, value.ts)
    writer.name("lat")
    doubleAdapter.toJson(writer, value.lat)
    writer.name("lng")
    doubleAdapter.toJson(writer, value.lng)
    writer.name("heldOut")
    booleanAdapter.toJson(writer, value.heldOut)
    writer.name("predictedLat")
    nullableDoubleAdapter.toJson(writer, value.predictedLat)
    writer.name("predictedLng")
    nullableDoubleAdapter.toJson(writer, value.predictedLng)
    writer.name("accuracyM")
    nullableDoubleAdapter.toJson(writer, value.accuracyM)
    writer.name("errorM")
    nullableDoubleAdapter.toJson(writer, value.errorM)
    writer.name("matchedNeighbours")
    intAdapter.toJson(writer, value.matchedNeighbours)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}
