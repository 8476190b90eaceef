/*
 * Converts WireLocateCommand to and from JSON with Moshi. One Boolean adapter serves the three
 * flags, and one nullable String adapter serves the five string fields. fromJson requires only
 * active, and each of the seven defaulted properties clears its own bit in a mask when its key is
 * read. Only when all seven keys were present does it call the primary constructor; otherwise it
 * reflects once for Kotlin's defaults constructor, caches it and lets the mask choose which
 * parameters take their declared defaults. toJson writes all eight properties in declaration
 * order.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// JsonAdapter for WireLocateCommand
class WireLocateCommandJsonAdapter(moshi: Moshi) : JsonAdapter<WireLocateCommand>() {
    /**
     * The index order here must match the when branches in fromJson and the mask bits, where index
     * n maps to bit n.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "active",
            "expiresAt",
            "ringRequestedAt",
            "lockRequestedAt",
            "lostModeActive",
            "lostMessage",
            "alarmActive",
            "wipeRequestedAt",
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "active")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "expiresAt")

    @Volatile
    private var constructorRef: Constructor<WireLocateCommand>? = null

    override fun toString(): String = "GeneratedJsonAdapter(WireLocateCommand)"

    override fun fromJson(reader: JsonReader): WireLocateCommand {
        var active: Boolean? = null
        var expiresAt: String? = null
        var ringRequestedAt: String? = null
        var lockRequestedAt: String? = null
        // Starting at false rather than null matters on the reflective path: the parameter is a
        // primitive boolean, so reflection needs a non-null value to unbox even when the set bit
        // makes the constructor use its default.
        var lostModeActive: Boolean? = false
        var lostMessage: String? = null
        var alarmActive: Boolean? = false
        var wipeRequestedAt: String? = null
        // Bit n covers parameter n; bit 0 for active is never cleared, because active has no
        // default and is checked separately.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("active", "active", reader)
                1 -> {
                    expiresAt = nullableStringAdapter.fromJson(reader)
                    // -3 equals ~2 and clears bit 1; the later branches clear bits 2 through 7
                    // with -5, -9, -17, -33, -65 and -129.
                    mask = mask and -3
                }

                2 -> {
                    ringRequestedAt = nullableStringAdapter.fromJson(reader)
                    mask = mask and -5
                }

                3 -> {
                    lockRequestedAt = nullableStringAdapter.fromJson(reader)
                    mask = mask and -9
                }

                4 -> {
                    // A JSON null for this non-nullable flag fails instead of defaulting; only an
                    // absent key yields false.
                    lostModeActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lostModeActive", "lostModeActive", reader)
                    mask = mask and -17
                }

                5 -> {
                    lostMessage = nullableStringAdapter.fromJson(reader)
                    mask = mask and -33
                }

                6 -> {
                    alarmActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alarmActive", "alarmActive", reader)
                    mask = mask and -65
                }

                7 -> {
                    wipeRequestedAt = nullableStringAdapter.fromJson(reader)
                    mask = mask and -129
                }
            }
        }
        reader.endObject()
        // -255 is -1 with bits 1 through 7 cleared, meaning every optional key was read. Example:
        // a body with only active and lostModeActive leaves -17, so the reflective path runs and
        // bits 1, 2, 3, 5, 6 and 7 select defaults.
        if (mask == -255) {
            return WireLocateCommand(
                active = active ?: throw Util.missingProperty("active", "active", reader),
                expiresAt = expiresAt,
                ringRequestedAt = ringRequestedAt,
                lockRequestedAt = lockRequestedAt,
                lostModeActive = lostModeActive!!,
                lostMessage = lostMessage,
                alarmActive = alarmActive!!,
                wipeRequestedAt = wipeRequestedAt,
            )
        } else {
            // Defaults-aware synthetic constructor: trailing mask and marker select the defaulted params
            val localRef = constructorRef ?: WireLocateCommand::class.java.getDeclaredConstructor(
                Boolean::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.java,
                String::class.java,
                Boolean::class.java,
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
            // Boolean::class.java and Int::class.java in the lookup above resolve to primitive
            // boolean and int, matching the defaults constructor's signature; the trailing null
            // fills the marker slot.
            return localRef.newInstance(
                active ?: throw Util.missingProperty("active", "active", reader),
                expiresAt,
                ringRequestedAt,
                lockRequestedAt,
                lostModeActive,
                lostMessage,
                alarmActive,
                wipeRequestedAt,
                mask,
                null,
            )
        }
    }

    /**
     * All eight keys are written unconditionally, so optional fields that were absent on input
     * come back as false or explicit nulls, and the nulls are subject to serializeNulls.
     */
    override fun toJson(writer: JsonWriter, value_: WireLocateCommand?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("active")
        booleanAdapter.toJson(writer, value_.active)
        writer.name("expiresAt")
        nullableStringAdapter.toJson(writer, value_.expiresAt)
        writer.name("ringRequestedAt")
        nullableStringAdapter.toJson(writer, value_.ringRequestedAt)
        writer.name("lockRequestedAt")
        nullableStringAdapter.toJson(writer, value_.lockRequestedAt)
        writer.name("lostModeActive")
        booleanAdapter.toJson(writer, value_.lostModeActive)
        writer.name("lostMessage")
        nullableStringAdapter.toJson(writer, value_.lostMessage)
        writer.name("alarmActive")
        booleanAdapter.toJson(writer, value_.alarmActive)
        writer.name("wipeRequestedAt")
        nullableStringAdapter.toJson(writer, value_.wipeRequestedAt)
        writer.endObject()
    }
}
