/*
 * Converts WireRotateApiKeyResponse to and from JSON. fromJson reads apiKey as required and
 * non-null, and records in mask0 whether previousKeyValidUntilUtc appeared. If it did, fromJson
 * calls the constructor directly; if not, it uses a cached reflective defaults constructor. toJson
 * writes both names back in order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier")
public class WireRotateApiKeyResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireRotateApiKeyResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("apiKey",
      "previousKeyValidUntilUtc")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "apiKey")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "previousKeyValidUntilUtc")

  @Volatile
  private var constructorRef: Constructor<WireRotateApiKeyResponse>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("WireRotateApiKeyResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): WireRotateApiKeyResponse {
    var apiKey: String? = null
    var previousKeyValidUntilUtc: String? = null
    // Bit 1 belongs to previousKeyValidUntilUtc; bit 0, for apiKey, is never cleared, so presence
    // is tested against 0xfffffffd rather than 0.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> apiKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiKey", "apiKey",
            reader)
        1 -> {
          // An explicit null is accepted and kept. Because the declared default is also null,
          // absent and null inputs give equal objects and differ only in which constructor builds
          // them.
          previousKeyValidUntilUtc = nullableStringAdapter.fromJson(reader)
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
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are present.
      return WireRotateApiKeyResponse(
        apiKey = apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
        previousKeyValidUntilUtc = previousKeyValidUntilUtc
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<WireRotateApiKeyResponse> =
          this.constructorRef ?:
          WireRotateApiKeyResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Here mask0 is still -1, so bit 1 tells the constructor to apply the null default; the
      // trailing null fills the marker parameter.
      return localConstructor.newInstance(
          apiKey ?: throw Util.missingProperty("apiKey", "apiKey", reader),
          previousKeyValidUntilUtc,
          mask0,
          null
      )
    }
  }

  /**
   * When previousKeyValidUntilUtc is null, the writer's serializeNulls setting decides whether a
   * JSON null is written or the name is dropped.
   */
  override fun toJson(writer: JsonWriter, value: WireRotateApiKeyResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("apiKey")
    stringAdapter.toJson(writer, value.apiKey)
    writer.name("previousKeyValidUntilUtc")
    nullableStringAdapter.toJson(writer, value.previousKeyValidUntilUtc)
    writer.endObject()
  }
}
