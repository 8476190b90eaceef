/*
 * Converts WireSimChangeRequest to and from JSON through Moshi, using a String adapter for the two
 * required fields and a nullable String adapter for the three operator fields. Reading collects
 * each known key into a local, skips unknown keys, and records in a bit mask which of the
 * defaulted fields appeared. When all three appeared, the data class constructor is called
 * directly. Otherwise a cached reflective handle to the Kotlin defaults constructor is called with
 * the mask. Writing emits the five keys in declaration order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("PropertyName")
internal class WireSimChangeRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireSimChangeRequest>() {
  /**
   * The index of each name here is the number selectName returns, so this order must match the
   * when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "previousOperator",
      "currentOperator", "currentOperatorName", "simState")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "previousOperator")

  @Volatile
  private var constructorRef: Constructor<WireSimChangeRequest>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("WireSimChangeRequest").append(')') }

  override fun fromJson(reader: JsonReader): WireSimChangeRequest {
    var deviceId: String? = null
    var previousOperator: String? = null
    var currentOperator: String? = null
    var currentOperatorName: String? = null
    var simState: String? = null
    // Starts with every bit set; bits 1, 2 and 3 are cleared when previousOperator,
    // currentOperator and currentOperatorName are read, even if the value read is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          deviceId = stringAdapter.fromJson(reader)
          // An explicit JSON null for a required field fails here, separately from the missing-key
          // check after the loop.
          if (deviceId == null) {
            throw Util.unexpectedNull("deviceId", "deviceId", reader)
          }
        }
        1 -> {
          previousOperator = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          currentOperator = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          currentOperatorName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          simState = stringAdapter.fromJson(reader)
          if (simState == null) {
            throw Util.unexpectedNull("simState", "simState", reader)
          }
        }
      }
    }
    reader.endObject()
    // Clearing bits 1, 2 and 3 from -1 gives 0xfffffff1, so this holds only when all three
    // operator keys were present; with only previousOperator present, mask0 is 0xfffffffd and the
    // else branch runs.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      if (deviceId == null) {
        throw Util.missingProperty("deviceId", "deviceId", reader)
      }
      if (simState == null) {
        throw Util.missingProperty("simState", "simState", reader)
      }
      return WireSimChangeRequest(
          deviceId = deviceId,
          previousOperator = previousOperator,
          currentOperator = currentOperator,
          currentOperatorName = currentOperatorName,
          simState = simState
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          WireSimChangeRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      if (deviceId == null) {
        throw Util.missingProperty("deviceId", "deviceId", reader)
      }
      if (simState == null) {
        throw Util.missingProperty("simState", "simState", reader)
      }
      // Set bits in mask0 tell the synthetic constructor which parameters take their default, and
      // the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          deviceId,
          previousOperator,
          currentOperator,
          currentOperatorName,
          simState,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property, including null operator fields; whether a null field's key appears
   * depends on the writer's null-serialization setting.
   */
  override fun toJson(writer: JsonWriter, value_: WireSimChangeRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("previousOperator")
    nullableStringAdapter.toJson(writer, value_.previousOperator)
    writer.name("currentOperator")
    nullableStringAdapter.toJson(writer, value_.currentOperator)
    writer.name("currentOperatorName")
    nullableStringAdapter.toJson(writer, value_.currentOperatorName)
    writer.name("simState")
    stringAdapter.toJson(writer, value_.simState)
    writer.endObject()
  }
}
