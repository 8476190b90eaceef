/*
 * Converts WireContributionRow to and from a JSON object through Moshi. id, ts, lat, lng and
 * accuracyM must be present and non-null, while heldOut and corrected fall back to false when
 * absent. fromJson records in mask0 which of those two flags appeared. That mask then chooses
 * either the direct constructor or a cached reflective call to Kotlin's synthetic defaults
 * constructor. toJson emits all seven keys in declaration order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WireContributionRowJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireContributionRow>() {
    /**
     * selectName returns indices 0 to 6 in this key order, and they must stay aligned with the
     * when branches and mask bits below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ts", "lat", "lng", "accuracyM", "heldOut",
        "corrected")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
        emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ts")

    /**
     * A single Double delegate serves both lat and lng.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
        emptySet(), "lat")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
        emptySet(), "accuracyM")

    /**
     * Shared by heldOut and corrected; it is non-nullable, so a JSON null for either flag throws.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "heldOut")

    /**
     * Looked up once and then reused; concurrent first lookups store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<WireContributionRow>? = null

    /**
     * 41 is 21 characters of prefix, plus 19 of class name, plus the closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("WireContributionRow").append(')')
    }

    override fun fromJson(reader: JsonReader): WireContributionRow {
        var id: Long? = null
        var ts: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var accuracyM: Float? = null
        // Both flags start false so the !! in the direct branch cannot throw; if a flag was
        // absent, the reflective branch applies its default instead.
        var heldOut: Boolean? = false
        var corrected: Boolean? = false
        // Only bits 5 and 6 are ever cleared, because id through accuracyM (parameters 0 to 4)
        // have no defaults and are checked for null instead.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A later duplicate of a key replaces the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null for any required field throws unexpectedNull at once, before
                // the rest of the object is read.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> ts = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts",
                        reader)
                2 -> lat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lat", "lat",
                        reader)
                3 -> lng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lng", "lng",
                        reader)
                4 -> accuracyM = floatAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("accuracyM", "accuracyM", reader)
                5 -> {
                    heldOut = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heldOut",
                            "heldOut", reader)
                    // 32 is bit 5, matching heldOut's place as the sixth constructor parameter.
                    mask0 = mask0 and (32.inv())
                }
                6 -> {
                    corrected = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("corrected",
                            "corrected", reader)
                    // 64 is bit 6, for corrected as the seventh parameter.
                    mask0 = mask0 and (64.inv())
                }
            }
        }
        reader.endObject()
        // 0xffffff9f is -1 with 32 and 64 cleared (96 in all), so it holds only when both flags
        // were read. Example: a row carrying heldOut but not corrected ends with mask0 =
        // 0xffffffdf and takes the reflective branch.
        if (mask0 == 0xffffff9f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return WireContributionRow(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
                lat = lat ?: throw Util.missingProperty("lat", "lat", reader),
                lng = lng ?: throw Util.missingProperty("lng", "lng", reader),
                accuracyM = accuracyM ?: throw Util.missingProperty("accuracyM", "accuracyM",
                        reader),
                heldOut = heldOut!!,
                corrected = corrected!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST", "RedundantSuppression",
                "UNNECESSARY_NOT_NULL_ASSERTION_ON_PLATFORM_TYPE")
            // The parameter types mirror the defaults constructor: primitives for the numeric
            // fields and both flags, then the int mask and the marker type.
            val localConstructor: Constructor<WireContributionRow> = this.constructorRef ?:
                WireContributionRow::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                String::class.java, Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType, Float::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // Required fields are still checked for absence here, so the defaults path never
            // supplies id, ts, lat, lng or accuracyM.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                ts ?: throw Util.missingProperty("ts", "ts", reader),
                lat ?: throw Util.missingProperty("lat", "lat", reader),
                lng ?: throw Util.missingProperty("lng", "lng", reader),
                accuracyM ?: throw Util.missingProperty("accuracyM", "accuracyM", reader),
                heldOut,
                corrected,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WireContributionRow?) {
        if (value_ == null) {
            // Null is refused; wrap the adapter with nullSafe to write null rows.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The seven keys are written in declaration order on every call.
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("ts")
        stringAdapter.toJson(writer, value_.ts)
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("accuracyM")
        floatAdapter.toJson(writer, value_.accuracyM)
        writer.name("heldOut")
        booleanAdapter.toJson(writer, value_.heldOut)
        writer.name("corrected")
        booleanAdapter.toJson(writer, value_.corrected)
        writer.endObject()
    }
}
