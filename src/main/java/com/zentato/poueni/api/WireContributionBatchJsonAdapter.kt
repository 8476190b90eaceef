/*
 * Converts WireContributionBatch to and from JSON objects with Moshi, reusing field adapters taken
 * from the Moshi instance at construction, including a List adapter built with
 * Types.newParameterizedType. fromJson gathers fields in any order, skips unknown names and
 * rejects explicit nulls for deviceId and contributions. It picks the primary constructor or the
 * cached synthetic default-argument constructor depending on whether userConsentId was seen.
 * toJson writes the three properties in declaration order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireContributionBatchJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireContributionBatch>() {
  private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "userConsentId",
      "contributions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "userConsentId")

  private val listOfWireContributionEntryAdapter:
      JsonAdapter<List<WireContributionEntry>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      WireContributionEntry::class.java), emptySet(), "contributions")

  @Volatile
  private var constructorRef: Constructor<WireContributionBatch>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("WireContributionBatch").append(')')
  }

  override fun fromJson(reader: JsonReader): WireContributionBatch {
    var deviceId: String? = null
    var userConsentId: String? = null
    var contributions: List<WireContributionEntry>? = null
    // Only bit 0x2, for userConsentId at parameter index 1, is ever cleared, since it is the only
    // property with a default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "deviceId", reader)
        }
        1 -> {
          userConsentId = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x2).inv()
        }
        2 -> {
          contributions = listOfWireContributionEntryAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("contributions", "contributions", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with bit 0x2 cleared, meaning userConsentId appeared, even as null; a body
    // with just deviceId and contributions keeps mask -1 and takes the reflective path, where the
    // set bit makes userConsentId default to null.
    if (mask == 0xfffffffd.toInt()) {
      return WireContributionBatch(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        userConsentId = userConsentId,
        contributions = contributions ?: throw Util.missingProperty("contributions",
            "contributions", reader)
      )
    } else {
      // The primitive int is the mask slot, followed by the marker; the found constructor is
      // cached in constructorRef so later calls skip the reflective lookup.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<WireContributionBatch> =
          this.constructorRef ?:
          WireContributionBatch::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        userConsentId,
        contributions ?: throw Util.missingProperty("contributions", "contributions", reader),
        mask,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Throws on a null batch; the contributions list is written by the parameterized adapter, which
   * writes each entry with the adapter Moshi resolved for WireContributionEntry.
   */
  override fun toJson(writer: JsonWriter, value_: WireContributionBatch?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("userConsentId")
    nullableStringAdapter.toJson(writer, value_.userConsentId)
    writer.name("contributions")
    listOfWireContributionEntryAdapter.toJson(writer, value_.contributions)
    writer.endObject()
  }
}
