/*
 * Reads and writes WireBatchResponse as a JSON object keyed accepted, rejected, rejectedReasons
 * and queuedForIndexing. fromJson accepts the keys in any order and skips unknown ones. A missing
 * accepted or rejected count throws, while the two defaulted fields are tracked in a bitmask that
 * chooses between the direct constructor and Kotlin's reflective defaults constructor. toJson
 * writes every field, defaults included.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireBatchResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireBatchResponse>() {
  /**
   * selectName returns indices 0 to 3 in this key order and -1 for any unknown key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accepted", "rejected",
      "rejectedReasons", "queuedForIndexing")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "accepted")

  /**
   * Map values use the boxed Integer type, because a generic Map cannot hold primitive ints.
   */
  private val mapOfStringIntAdapter: JsonAdapter<Map<String, Int>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Int::class.javaObjectType), emptySet(), "rejectedReasons")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "queuedForIndexing")

  @Volatile
  private var constructorRef: Constructor<WireBatchResponse>? = null

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("WireBatchResponse").append(')') }

  public override fun fromJson(reader: JsonReader): WireBatchResponse {
    var accepted: Int? = null
    var rejected: Int? = null
    var rejectedReasons: Map<String, Int>? = null
    var queuedForIndexing: Boolean? = false
    // Only bits 2 and 3 are ever cleared, for rejectedReasons and queuedForIndexing. The accepted
    // and rejected counts have no default, so they get no bit and are checked for null instead.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for any of these keys throws unexpectedNull rather than being treated as
        // missing.
        0 -> {
          // accepted
          accepted = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accepted", "accepted",
              reader)
        }
        1 -> {
          // rejected
          rejected = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rejected", "rejected",
              reader)
        }
        2 -> {
          // rejectedReasons
          rejectedReasons = mapOfStringIntAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("rejectedReasons", "rejectedReasons", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // queuedForIndexing
          queuedForIndexing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("queuedForIndexing", "queuedForIndexing", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff3 is every bit except 2 and 3, so it means both defaulted fields were read. For
    // example, {"accepted":5,"rejected":1} keeps both bits set and takes the reflective path,
    // which yields an empty map and false.
    return if (mask0 == 0xfffffff3.toInt()) {
      // All parameters present
      WireBatchResponse(
        accepted = accepted ?: throw Util.missingProperty("accepted", "accepted", reader),
        rejected = rejected ?: throw Util.missingProperty("rejected", "rejected", reader),
        rejectedReasons = rejectedReasons!!,
        queuedForIndexing = queuedForIndexing!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<WireBatchResponse> = this.constructorRef ?:
          WireBatchResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Map::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // A missing count throws before the reflective call, so defaults are only ever supplied for
      // the two optional fields.
      localConstructor.newInstance(
          accepted ?: throw Util.missingProperty("accepted", "accepted", reader),
          rejected ?: throw Util.missingProperty("rejected", "rejected", reader),
          rejectedReasons,
          queuedForIndexing,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: WireBatchResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accepted")
    intAdapter.toJson(writer, value.accepted)
    writer.name("rejected")
    intAdapter.toJson(writer, value.rejected)
    writer.name("rejectedReasons")
    // The map is written even when it is empty, so a round trip reproduces rejectedReasons as {}.
    mapOfStringIntAdapter.toJson(writer, value.rejectedReasons)
    writer.name("queuedForIndexing")
    booleanAdapter.toJson(writer, value.queuedForIndexing)
    writer.endObject()
  }
}
