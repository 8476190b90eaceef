/*
 * Converts WireContributionsResponse to and from a JSON object with the keys total, returned,
 * offset and items, handing each value to an adapter taken from the Moshi instance at
 * construction. fromJson reads keys in any order into nullable locals and skips unknown keys. It
 * records in a bitmask whether items appeared, then builds the object directly or through the
 * Kotlin default-arguments constructor, so a missing items list falls back to its empty default.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class WireContributionsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WireContributionsResponse>() {
  /**
   * Cached reflective constructor. It is volatile so a lookup stored by one thread is seen by
   * others, though concurrent first calls may each do the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<WireContributionsResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("total", "returned", "offset",
      "items")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "total")

  private val listOfWireContributionRowAdapter:
      JsonAdapter<List<WireContributionRow>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      WireContributionRow::class.java), emptySet(), "items")

  /**
   * The capacity 47 equals the length of the built text: a 21-character prefix, the 25-character
   * class name and the closing parenthesis.
   */
  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("WireContributionsResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): WireContributionsResponse {
    var total: Int? = null
    var returned: Int? = null
    var offset: Int? = null
    var items: List<WireContributionRow>? = null
    // Bit 3 stands for items, the fourth constructor parameter and the only one with a default. A
    // set bit tells the defaults constructor to use emptyList().
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
            reader)
        1 -> returned = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("returned",
            "returned", reader)
        2 -> offset = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offset", "offset",
            reader)
        3 -> {
          items = listOfWireContributionRowAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("items", "items", reader)
          // Clearing bit 3 marks items as supplied: -1 and 0xfffffff7 gives 0xfffffff7.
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
    // The mask matches only when items was read, so items!! cannot fail here. Otherwise the mask
    // stays -1 and items is null, so the constructor substitutes the empty list. A missing total,
    // returned or offset throws in either branch.
    if (mask0 == 0xfffffff7.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return WireContributionsResponse(
        total = total ?: throw Util.missingProperty("total", "total", reader),
        returned = returned ?: throw Util.missingProperty("returned", "returned", reader),
        offset = offset ?: throw Util.missingProperty("offset", "offset", reader),
        items = items!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST", "RedundantSuppression")
      val localConstructor: Constructor<WireContributionsResponse> = this.constructorRef ?:
          (WireContributionsResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it })
      return localConstructor.newInstance(
          total ?: throw Util.missingProperty("total", "total", reader),
          returned ?: throw Util.missingProperty("returned", "returned", reader),
          offset ?: throw Util.missingProperty("offset", "offset", reader),
          items,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all four keys every time, including an empty items list, in declaration order.
   */
  public override fun toJson(writer: JsonWriter, `value`: WireContributionsResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total")
    intAdapter.toJson(writer, value.total)
    writer.name("returned")
    intAdapter.toJson(writer, value.returned)
    writer.name("offset")
    intAdapter.toJson(writer, value.offset)
    writer.name("items")
    listOfWireContributionRowAdapter.toJson(writer, value.items)
    writer.endObject()
  }
}
