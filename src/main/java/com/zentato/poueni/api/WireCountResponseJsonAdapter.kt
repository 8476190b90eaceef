/*
 * Reads and writes WireCountResponse as a JSON object with one key, total. Because total has a
 * default of zero, fromJson tracks in bit 0 of a mask whether the key appeared and picks the
 * direct or the reflective defaults constructor accordingly. Unknown keys are skipped, and a JSON
 * null for total throws.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireCountResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireCountResponse>() {
  @Volatile
  private var constructorRef: Constructor<WireCountResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("total")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "total")

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("WireCountResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): WireCountResponse {
    // Starting at the default 0 means total!! in the direct branch cannot fail. The reflective
    // branch also passes a non-null value, even though the set bit 0 makes it use the default.
    var total: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"total":5} clears bit 0, giving 0xfffffffe and the direct call. An empty {}
    // leaves -1 and goes through the cached reflective constructor, where total takes its default.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return WireCountResponse(
        total = total!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "RedundantSuppression")
      val localConstructor: Constructor<WireCountResponse> = this.constructorRef ?:
          (WireCountResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it })
      return localConstructor.newInstance(
          total,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: WireCountResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total")
    intAdapter.toJson(writer, value.total)
    writer.endObject()
  }
}
