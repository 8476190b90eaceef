/*
 * Converts WireGps to and from a JSON object through Moshi. fromJson walks the object's keys,
 * matches each against options by index and hands the value to a shared Double, Float or String
 * adapter, throwing on an explicit JSON null and skipping unknown keys. A bit mask records whether
 * source, the only parameter with a default, was read. If it was, the primary constructor is
 * called. Otherwise the synthetic defaults constructor is looked up by reflection once and cached
 * in constructorRef. toJson writes all four fields in a fixed order and rejects a null value.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class WireGpsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireGps>() {
    /**
     * selectName returns the position in this list, so indices 0 to 3 must stay in step with the
     * branches of the when in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("lat", "lng", "accuracyM", "source")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "lat")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
        emptySet(), "accuracyM")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "source")

    /**
     * Volatile makes a constructor cached by one thread visible to others; if two threads race,
     * both just repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<WireGps>? = null

    override fun toString(): String = "GeneratedJsonAdapter(WireGps)"

    override fun fromJson(reader: JsonReader): WireGps {
        var lat: Double? = null
        var lng: Double? = null
        var accuracyM: Float? = null
        var source: String? = null
        // Starting at -1 sets every bit, meaning every default is wanted; bit 3 (value 8) stands
        // for source and is cleared only when source is read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    lat = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("lat", "lat",
                            reader)
                }
                1 -> {
                    lng = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("lng", "lng",
                            reader)
                }
                2 -> {
                    accuracyM = floatAdapter.fromJson(reader) ?: throw unexpectedNull("accuracyM",
                            "accuracyM", reader)
                }
                3 -> {
                    source = stringAdapter.fromJson(reader) ?: throw unexpectedNull("source",
                            "source", reader)
                    // Example: -1 and 0xfffffff7 gives 0xfffffff7, which is -9, so a later
                    // comparison with that value tells whether source arrived.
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
        // The mask equals -9 exactly when source was read, so source!! cannot fail here; lat, lng
        // and accuracyM have no defaults and still throw missingProperty if absent.
        if (mask == 0xfffffff7.toInt()) {
            return WireGps(
                lat = lat ?: throw missingProperty("lat", "lat", reader),
                lng = lng ?: throw missingProperty("lng", "lng", reader),
                accuracyM = accuracyM ?: throw missingProperty("accuracyM", "accuracyM", reader),
                source = source!!
            )
        } else {
            // Kotlin's synthetic constructor takes the four parameters plus the int mask and a
            // marker; a set bit makes it use the declared default, so a null source becomes
            // "fused".
            val localConstructor: Constructor<WireGps> = this.constructorRef ?:
                    WireGps::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, Float::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also{
                this.constructorRef = it}
            // Missing required fields throw before the reflective call, so only source can reach
            // the constructor as null.
            return localConstructor.newInstance(
                lat ?: throw missingProperty("lat", "lat", reader),
                lng ?: throw missingProperty("lng", "lng", reader),
                accuracyM ?: throw missingProperty("accuracyM", "accuracyM", reader),
                source,
                mask,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WireGps?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // source is always written, even when it equals its default, so output keys never depend
        // on input.
        writer.beginObject()
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("accuracyM")
        floatAdapter.toJson(writer, value_.accuracyM)
        writer.name("source")
        stringAdapter.toJson(writer, value_.source)
        writer.endObject()
    }
}
