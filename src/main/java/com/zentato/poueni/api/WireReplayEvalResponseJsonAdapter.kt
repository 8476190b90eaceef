/*
 * Converts between JSON objects and WireReplayEvalResponse with Moshi. fromJson requires total,
 * returned and offset as non-null ints and tracks in a bit mask whether items was read. When items
 * is missing, the defaults constructor is found by reflection, cached in constructorRef and called
 * so the class default of an empty list applies. toJson always writes all four keys in the same
 * order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WireReplayEvalResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<WireReplayEvalResponse>() {
    /**
     * Index order here must match the branch numbers in fromJson; unknown keys give -1 and are
     * skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("total", "returned", "offset",
            "items")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "total")

    private val listOfWireReplayEvalRowAdapter: JsonAdapter<List<WireReplayEvalRow>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, WireReplayEvalRow::class.java),
            emptySet(), "items")

    /**
     * Capacity 44 is the exact result length: 21 for the prefix, 22 for the class name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("WireReplayEvalResponse").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<WireReplayEvalResponse>? = null

    override fun fromJson(reader: JsonReader): WireReplayEvalResponse {
        var total: Int? = null
        var returned: Int? = null
        var offset: Int? = null
        var items: List<WireReplayEvalRow>? = null
        // Only bit 3, for items, is ever cleared; the three int fields have no default and no bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
                            reader)
                }
                1 -> {
                    returned = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("returned",
                            "returned", reader)
                }
                2 -> {
                    offset = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offset", "offset",
                            reader)
                }
                3 -> {
                    // An explicit null for items fails here instead of falling back to the
                    // empty-list default.
                    items = listOfWireReplayEvalRowAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("items", "items", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // For {"total":5,"returned":2,"offset":0}, mask0 stays -1, so the reflective branch passes
        // items as null with bit 3 set, giving an empty list; in the direct branch items is
        // non-null because bit 3 is cleared only after a non-null read.
        if (mask0 == 0xfffffff7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return WireReplayEvalResponse(
                    total = total ?: throw Util.missingProperty("total", "total", reader),
                    returned = returned ?: throw Util.missingProperty("returned", "returned", reader),
                    offset = offset ?: throw Util.missingProperty("offset", "offset", reader),
                    items = items as List<WireReplayEvalRow>
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<WireReplayEvalResponse>? = constructorRef
            if (localConstructor == null) {
                // The lookup must mirror the constructor's parameters in order: three primitive
                // ints, the list, then the int mask and the marker type.
                localConstructor = WireReplayEvalResponse::class.java.getDeclaredConstructor(
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                    total ?: throw Util.missingProperty("total", "total", reader),
                    returned ?: throw Util.missingProperty("returned", "returned", reader),
                    offset ?: throw Util.missingProperty("offset", "offset", reader),
                    items,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WireReplayEvalResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        writer.name("returned")
        intAdapter.toJson(writer, value_.returned)
        writer.name("offset")
        intAdapter.toJson(writer, value_.offset)
        writer.name("items")
        listOfWireReplayEvalRowAdapter.toJson(writer, value_.items)
        writer.endObject()
    }
}
