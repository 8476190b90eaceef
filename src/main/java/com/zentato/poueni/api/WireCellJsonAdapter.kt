/*
 * Converts WireCell to and from JSON objects with Moshi, handing each field to an adapter obtained
 * once from the Moshi instance. fromJson reads fields in any order into nullable locals, rejects
 * an explicit null for a non-null property and skips unknown names. It then builds the value
 * through the primary constructor when every defaulted property was present, or through Kotlin's
 * synthetic default-argument constructor otherwise. toJson writes all ten properties in
 * declaration order. The cached constructor is the only state kept between calls.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireCellJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireCell>() {
  /**
   * The order of names here fixes the indices that selectName returns and that fromJson's when
   * branches match on, so a reorder must change both together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mcc", "mnc", "lac", "cid", "rsrp",
      "radio", "carrier", "serving", "timingAdvance", "rsrq")

  /**
   * Despite the "mcc" label, this adapter serves all four required integers: mcc, mnc, lac and
   * cid.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "mcc")

  /**
   * Shared by rsrp, timingAdvance and rsrq.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "rsrp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "radio")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "carrier")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "serving")

  /**
   * Holds the reflective default-argument constructor after its first lookup; volatile so a store
   * by one thread is seen by others, though two threads may both look it up and each store an
   * equal value.
   */
  @Volatile
  private var constructorRef: Constructor<WireCell>? = null

  /**
   * 30 is only the builder's initial capacity; the result reads GeneratedJsonAdapter(WireCell).
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("WireCell").append(')')
  }

  override fun fromJson(reader: JsonReader): WireCell {
    var mcc: Int? = null
    var mnc: Int? = null
    var lac: Int? = null
    var cid: Int? = null
    var rsrp: Int? = null
    var radio: String? = null
    var carrier: String? = null
    // Starts as false rather than null so there is always a value for the primitive boolean slot
    // of the reflective constructor; when serving is absent its set mask bit makes the default
    // win.
    var serving: Boolean? = false
    var timingAdvance: Int? = null
    var rsrq: Int? = null
    // Bit n stands for constructor parameter n, and a set bit tells the synthetic constructor to
    // use that parameter's default; only carrier 0x40, serving 0x80, timingAdvance 0x100 and rsrq
    // 0x200 ever get cleared, when they appear in the JSON.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for a required field fails here with unexpectedNull, while an
          // absent field is caught after the loop by missingProperty.
          mcc = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mcc", "mcc", reader)
        }
        1 -> {
          mnc = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mnc", "mnc", reader)
        }
        2 -> {
          lac = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lac", "lac", reader)
        }
        3 -> {
          cid = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cid", "cid", reader)
        }
        // rsrp clears no mask bit because it has no default; when absent it is passed as null.
        4 -> rsrp = nullableIntAdapter.fromJson(reader)
        5 -> {
          radio = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radio", "radio",
              reader)
        }
        6 -> {
          carrier = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x40).inv()
        }
        7 -> {
          serving = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serving",
              "serving", reader)
          mask = mask and (0x80).inv()
        }
        8 -> {
          timingAdvance = nullableIntAdapter.fromJson(reader)
          mask = mask and (0x100).inv()
        }
        9 -> {
          rsrq = nullableIntAdapter.fromJson(reader)
          mask = mask and (0x200).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc3f is every bit set except 0x40, 0x80, 0x100 and 0x200, so this branch runs only
    // when carrier, serving, timingAdvance and rsrq all appeared; JSON with only carrier and
    // serving leaves mask 0xffffff3f and goes to the reflective branch.
    if (mask == 0xfffffc3f.toInt()) {
      return WireCell(
        mcc = mcc ?: throw Util.missingProperty("mcc", "mcc", reader),
        mnc = mnc ?: throw Util.missingProperty("mnc", "mnc", reader),
        lac = lac ?: throw Util.missingProperty("lac", "lac", reader),
        cid = cid ?: throw Util.missingProperty("cid", "cid", reader),
        rsrp = rsrp,
        radio = radio ?: throw Util.missingProperty("radio", "radio", reader),
        carrier = carrier,
        serving = serving as Boolean,
        timingAdvance = timingAdvance,
        rsrq = rsrq
      )
    } else {
      // The lookup lists the ten parameter types, then the int mask and DefaultConstructorMarker
      // that Kotlin appends to constructors with defaults; these types must match WireCell's
      // declaration exactly or getDeclaredConstructor throws NoSuchMethodException.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<WireCell> = this.constructorRef
          ?: WireCell::class.java.getDeclaredConstructor(Int::class.java, Int::class.java,
              Int::class.java, Int::class.java, Int::class.javaObjectType, String::class.java,
              String::class.java, Boolean::class.java, Int::class.javaObjectType,
              Int::class.javaObjectType, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // Arguments whose mask bit is still set are ignored in favour of defaults, so serving's
      // initial false or an unread carrier never reach the built object.
      return localConstructor.newInstance(
        mcc ?: throw Util.missingProperty("mcc", "mcc", reader),
        mnc ?: throw Util.missingProperty("mnc", "mnc", reader),
        lac ?: throw Util.missingProperty("lac", "lac", reader),
        cid ?: throw Util.missingProperty("cid", "cid", reader),
        rsrp,
        radio ?: throw Util.missingProperty("radio", "radio", reader),
        carrier,
        serving,
        timingAdvance,
        rsrq,
        mask,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Throws on a null value rather than writing JSON null, which nullSafe() handles. Null
   * properties go through the nullable adapters, so whether their names appear depends on the
   * writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: WireCell?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mcc")
    intAdapter.toJson(writer, value_.mcc)
    writer.name("mnc")
    intAdapter.toJson(writer, value_.mnc)
    writer.name("lac")
    intAdapter.toJson(writer, value_.lac)
    writer.name("cid")
    intAdapter.toJson(writer, value_.cid)
    writer.name("rsrp")
    nullableIntAdapter.toJson(writer, value_.rsrp)
    writer.name("radio")
    stringAdapter.toJson(writer, value_.radio)
    writer.name("carrier")
    nullableStringAdapter.toJson(writer, value_.carrier)
    writer.name("serving")
    booleanAdapter.toJson(writer, value_.serving)
    writer.name("timingAdvance")
    nullableIntAdapter.toJson(writer, value_.timingAdvance)
    writer.name("rsrq")
    nullableIntAdapter.toJson(writer, value_.rsrq)
    writer.endObject()
  }
}
