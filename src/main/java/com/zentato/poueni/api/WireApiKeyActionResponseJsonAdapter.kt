/*
 * Converts WireApiKeyActionResponse to and from a JSON object with the keys ok and detail.
 * fromJson reads keys in any order, skips unknown ones and records in a bitmask which fields it
 * saw. A complete object is built with the normal constructor, while a partial one goes through
 * Kotlin's defaults constructor, which is found by reflection and then cached. toJson always
 * writes both keys.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireApiKeyActionResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireApiKeyActionResponse>() {
  /**
   * The key order here fixes the indices that selectName returns: 0 is ok, 1 is detail, and -1 is
   * any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "detail")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "ok")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "detail")

  /**
   * Holds the reflective constructor once it has been looked up; two threads racing on the first
   * lookup both resolve the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<WireApiKeyActionResponse>? = null

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("WireApiKeyActionResponse").append(')') }

  public override fun fromJson(reader: JsonReader): WireApiKeyActionResponse {
    var ok: Boolean? = false
    var detail: String? = null
    // Every bit starts set. Clearing bit 0 or bit 1 records that ok or detail was read, so any bit
    // still set marks a parameter that takes its declared default. An explicit JSON null for
    // either key throws instead of counting as absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // ok
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // detail
          detail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("detail", "detail",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc means both bits were cleared. For example, {"ok":true} gives mask -3, which
    // leaves bit 1 set, so detail falls back to an empty string through the defaults constructor.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters present
      WireApiKeyActionResponse(
        ok = ok!!,
        detail = detail!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<WireApiKeyActionResponse> = this.constructorRef ?:
          WireApiKeyActionResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      localConstructor.newInstance(
          ok,
          detail,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: WireApiKeyActionResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("detail")
    stringAdapter.toJson(writer, value.detail)
    writer.endObject()
  }
}
