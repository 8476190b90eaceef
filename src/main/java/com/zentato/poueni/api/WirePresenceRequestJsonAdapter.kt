/*
 * Converts between JSON objects and WirePresenceRequest using adapters obtained from the supplied
 * Moshi. fromJson matches each key by index against options and records in a bit mask which of
 * gps, mlEstimate and batteryPct appeared. After the object ends, that mask chooses between the
 * plain constructor and a defaults constructor found by reflection and cached in constructorRef.
 * toJson always writes all four keys in the same order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WirePresenceRequestJsonAdapter(
        moshi: Moshi
) : JsonAdapter<WirePresenceRequest>() {
    /**
     * selectName returns a key's index in this list, so this order must match the branch numbers
     * in fromJson; any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("deviceId", "gps",
            "mlEstimate", "batteryPct")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceId")

    private val nullableWirePresenceGpsAdapter: JsonAdapter<WirePresenceGps?> =
            moshi.adapter(WirePresenceGps::class.java, emptySet(), "gps")

    private val nullableWirePresenceMlAdapter: JsonAdapter<WirePresenceMl?> =
            moshi.adapter(WirePresenceMl::class.java, emptySet(), "mlEstimate")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "batteryPct")

    /**
     * Capacity 41 is the exact length of the result: 21 characters for the prefix with its
     * parenthesis, 19 for the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("WirePresenceRequest").append(')')
    }

    /**
     * Volatile makes a constructor stored by one thread visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<WirePresenceRequest>? = null

    override fun fromJson(reader: JsonReader): WirePresenceRequest {
        var deviceId: String? = null
        var gps: WirePresenceGps? = null
        var mlEstimate: WirePresenceMl? = null
        var batteryPct: Int? = null
        // Starts with every bit set; reading gps, mlEstimate or batteryPct clears bit 1, 2 or 3
        // even when the JSON value is null, so an explicit null is passed on as null rather than
        // left to a default.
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
                    // deviceId clears no mask bit; an explicit null fails here, while an absent
                    // key fails only after the object ends.
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                            "deviceId", reader)
                }
                1 -> {
                    gps = nullableWirePresenceGpsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    mlEstimate = nullableWirePresenceMlAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    batteryPct = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 means bits 1 to 3 are all cleared; with only deviceId and gps present, mask0
        // is 0xfffffffd, bits 2 and 3 are still set, and the reflective branch runs.
        if (mask0 == 0xfffffff1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return WirePresenceRequest(
                    deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                    gps = gps,
                    mlEstimate = mlEstimate,
                    batteryPct = batteryPct
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<WirePresenceRequest>? = constructorRef
            if (localConstructor == null) {
                localConstructor = WirePresenceRequest::class.java.getDeclaredConstructor(
                        String::class.java, WirePresenceGps::class.java, WirePresenceMl::class.java,
                        Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                    deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
                    gps,
                    mlEstimate,
                    batteryPct,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WirePresenceRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("gps")
        nullableWirePresenceGpsAdapter.toJson(writer, value_.gps)
        writer.name("mlEstimate")
        nullableWirePresenceMlAdapter.toJson(writer, value_.mlEstimate)
        writer.name("batteryPct")
        nullableIntAdapter.toJson(writer, value_.batteryPct)
        writer.endObject()
    }
}
