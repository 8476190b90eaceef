/*
 * Converts WireHeldOutResponse to and from JSON with Moshi. All four fields have defaults, so
 * reading a field clears its own bit (bits 0 to 3) in a mask that starts at -1. The three counts
 * share one Int adapter. The items go through an adapter for List<WireHeldOutRow>, which relies on
 * whatever adapter Moshi provides for WireHeldOutRow. When every field is present the primary
 * constructor is used; otherwise a cached reflective call to the synthetic defaults constructor
 * fills in the missing ones. Unknown keys are skipped and explicit JSON nulls throw.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class WireHeldOutResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireHeldOutResponse>() {
    /**
     * Order fixes the indices 0 to 3 returned by selectName and used by the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("total", "returned", "offset",
            "items")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "total")

    /**
     * The parameterized type gives Moshi the element type, so it can choose the row adapter for
     * each list entry.
     */
    private val listOfWireHeldOutRowAdapter: JsonAdapter<List<WireHeldOutRow>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, WireHeldOutRow::class.java),
        emptySet(), "items")

    @Volatile
    private var constructorRef: Constructor<WireHeldOutResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(WireHeldOutResponse)"

    override fun fromJson(reader: JsonReader): WireHeldOutResponse {
        // Int locals cannot be null, so the mask rather than null tracks presence; a missing count
        // keeps its bit set and the constructor substitutes the default 0.
        var total: Int = 0
        var returned: Int = 0
        var offset: Int = 0
        // items stays null when the key is absent; the synthetic constructor then sees bit 3 set
        // and uses emptyList().
        var items: List<WireHeldOutRow>? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    total = intAdapter.fromJson(reader) ?: throw unexpectedNull("total", "total",
                            reader)
                    // Bits: 0 for total, 1 for returned, 2 for offset, 3 for items.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    returned = intAdapter.fromJson(reader) ?: throw unexpectedNull("returned",
                            "returned", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    offset = intAdapter.fromJson(reader) ?: throw unexpectedNull("offset", "offset",
                            reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    items = listOfWireHeldOutRowAdapter.fromJson(reader) ?: throw unexpectedNull(
                            "items", "items", reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: all four keys present gives -1 with bits 0 to 3 cleared, which is 0xfffffff0
        // (-16), so items!! is safe. With only total and items the mask is 0xfffffff6 and the else
        // branch runs.
        if (mask == 0xfffffff0.toInt()) {
            return WireHeldOutResponse(
                total = total,
                returned = returned,
                offset = offset,
                items = items!!
            )
        } else {
            // The reflective lookup happens at most once per adapter in normal use; later calls
            // reuse constructorRef.
            val localConstructor: Constructor<WireHeldOutResponse> = this.constructorRef ?:
                    WireHeldOutResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also{
                this.constructorRef = it}
            return localConstructor.newInstance(
                total,
                returned,
                offset,
                items,
                mask,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WireHeldOutResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are always written, including counts of 0 and an empty items list.
        writer.beginObject()
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        writer.name("returned")
        intAdapter.toJson(writer, value_.returned)
        writer.name("offset")
        intAdapter.toJson(writer, value_.offset)
        writer.name("items")
        listOfWireHeldOutRowAdapter.toJson(writer, value_.items)
        writer.endObject()
    }
}
