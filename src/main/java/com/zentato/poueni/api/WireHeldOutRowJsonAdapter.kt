/*
 * Converts WireHeldOutRow to and from JSON objects through Moshi. Each property is delegated to a
 * per-type adapter that is obtained once in the constructor. fromJson reads keys in any order,
 * skips unknown ones and records in a bit mask whether sessionId appeared. When sessionId is
 * present, the primary constructor runs directly; otherwise Kotlin's defaults constructor is
 * looked up by reflection once, cached and handed the mask. toJson writes all five properties in a
 * fixed order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// JsonAdapter for WireHeldOutRow
class WireHeldOutRowJsonAdapter(moshi: Moshi) : JsonAdapter<WireHeldOutRow>() {
    /**
     * selectName returns 0 to 4 for these strings by position, and the when branches in fromJson
     * depend on that order, so reordering them means renumbering the branches too.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "gpsLat", "gpsLng", "scan", "sessionId")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "id")
    /**
     * This adapter is shared by gpsLat and gpsLng; the name argument only labels lookup errors.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "gpsLat")
    private val wireLocateScanAdapter: JsonAdapter<WireLocateScan> =
        moshi.adapter(WireLocateScan::class.java, emptySet(), "scan")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "sessionId")

    @Volatile
    private var constructorRef: Constructor<WireHeldOutRow>? = null

    override fun toString(): String = "GeneratedJsonAdapter(WireHeldOutRow)"

    override fun fromJson(reader: JsonReader): WireHeldOutRow {
        var id: Long? = null
        var gpsLat: Double? = null
        var gpsLng: Double? = null
        var scan: WireLocateScan? = null
        var sessionId: String? = null
        // All bits start set; bit 4 (value 16) stands for sessionId and is cleared when its key is
        // read, so -17 means present and -1 means absent.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName does not consume an unmatched name, so both the name and its
                    // value must be skipped to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }

                // A JSON null for a required property fails immediately, and a repeated key simply
                // overwrites the earlier value.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> gpsLat = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gpsLat", "gpsLat", reader)
                2 -> gpsLng = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gpsLng", "gpsLng", reader)
                3 -> scan = wireLocateScanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scan", "scan", reader)
                4 -> {
                    // An explicit null clears the bit as well, so it stays null instead of taking
                    // the constructor default.
                    sessionId = nullableStringAdapter.fromJson(reader)
                    mask = mask and -17
                }
            }
        }
        reader.endObject()
        // Example: a body with all five keys gives -1 and -17 = -17 and takes this direct path;
        // dropping sessionId leaves -1 and takes the reflective path.
        if (mask == -17) {
            return WireHeldOutRow(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                gpsLat = gpsLat ?: throw Util.missingProperty("gpsLat", "gpsLat", reader),
                gpsLng = gpsLng ?: throw Util.missingProperty("gpsLng", "gpsLng", reader),
                scan = scan ?: throw Util.missingProperty("scan", "scan", reader),
                sessionId = sessionId,
            )
        } else {
            // Defaults-aware synthetic constructor: trailing mask and marker select the defaulted params
            val localRef = constructorRef ?: WireHeldOutRow::class.java.getDeclaredConstructor(
                Long::class.java,
                Double::class.java,
                Double::class.java,
                WireLocateScan::class.java,
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
            // Required properties are still checked here; the null last argument fills the marker
            // slot, and the set bit 4 makes the constructor ignore the passed sessionId and apply
            // its default.
            return localRef.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                gpsLat ?: throw Util.missingProperty("gpsLat", "gpsLat", reader),
                gpsLng ?: throw Util.missingProperty("gpsLng", "gpsLng", reader),
                scan ?: throw Util.missingProperty("scan", "scan", reader),
                sessionId,
                mask,
                null,
            )
        }
    }

    /**
     * Every property is written even when sessionId is null, and whether that null appears depends
     * on the writer's serializeNulls setting; a null value_ throws unless the adapter is wrapped
     * with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: WireHeldOutRow?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("gpsLat")
        doubleAdapter.toJson(writer, value_.gpsLat)
        writer.name("gpsLng")
        doubleAdapter.toJson(writer, value_.gpsLng)
        writer.name("scan")
        wireLocateScanAdapter.toJson(writer, value_.scan)
        writer.name("sessionId")
        nullableStringAdapter.toJson(writer, value_.sessionId)
        writer.endObject()
    }
}
