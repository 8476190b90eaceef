/*
 * Reads and writes WireContributionEntry as a JSON object through Moshi, using one delegate
 * adapter per field type. fromJson walks the object's keys and stores each recognised value in a
 * local. For each defaulted field it sees, it clears a bit in mask0. That mask then picks either
 * the plain constructor or Kotlin's synthetic defaults constructor. toJson writes the six keys in
 * declaration order, and the only state kept between calls is the cached reflective constructor.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WireContributionEntryJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WireContributionEntry>() {
    /**
     * selectName returns indices in this key order, and the when branches in fromJson depend on
     * them, so reordering one without the other sends values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ts", "scan", "gps", "pinned", "heldOut", "sessionId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ts")

    private val wireScanAdapter: JsonAdapter<WireScan> = moshi.adapter(WireScan::class.java, emptySet(), "scan")

    /**
     * Nullable delegate: an explicit JSON null for gps is accepted and stored, unlike ts and scan,
     * which throw on null.
     */
    private val nullableWireGpsAdapter: JsonAdapter<WireGps?> = moshi.adapter(WireGps::class.java,
        emptySet(), "gps")

    private val nullableWirePinnedAdapter: JsonAdapter<WirePinned?> = moshi.adapter(WirePinned::class.java,
        emptySet(), "pinned")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "heldOut")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "sessionId")

    /**
     * Filled by the first fromJson call that needs defaults; concurrent first calls may each look
     * it up and the last store wins, and every store holds the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<WireContributionEntry>? = null

    /**
     * Capacity 43 is the exact length of the result: 21 characters of prefix, 21 of class name and
     * 1 closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("WireContributionEntry").append(')')
    }

    override fun fromJson(reader: JsonReader): WireContributionEntry {
        var ts: String? = null
        var scan: WireScan? = null
        var gps: WireGps? = null
        var pinned: WirePinned? = null
        // Starts false so the heldOut!! below cannot throw; when the key is absent, the synthetic
        // constructor ignores this value and uses the declared default.
        var heldOut: Boolean? = false
        var sessionId: String? = null
        // All bits set means every defaulted parameter is still missing; bit n matches constructor
        // parameter n, so gps clears 4 (bit 2) and sessionId clears 32 (bit 5).
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, because each branch simply assigns
            // again.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their whole value, nested objects
                    // included.
                    reader.skipName()
                    reader.skipValue()
                }
                // A present but null ts fails here as unexpected null; an absent ts only fails
                // after the loop, as a missing property.
                0 -> ts = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts",
                        reader)
                1 -> scan = wireScanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scan",
                        "scan", reader)
                2 -> {
                    gps = nullableWireGpsAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    pinned = nullableWirePinnedAdapter.fromJson(reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    heldOut = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heldOut",
                            "heldOut", reader)
                    mask0 = mask0 and (16.inv())
                }
                5 -> {
                    sessionId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (32.inv())
                }
            }
        }
        reader.endObject()
        // 0xffffffc3 is -1 with bits 2 to 5 cleared (4+8+16+32 = 60), so it matches only when gps,
        // pinned, heldOut and sessionId were all present. Example: a body with only ts, scan and
        // gps leaves mask0 at 0xfffffffb and takes the reflective branch.
        if (mask0 == 0xffffffc3.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return WireContributionEntry(
                ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
                scan = scan ?: throw Util.missingProperty("scan", "scan", reader),
                gps = gps,
                pinned = pinned,
                heldOut = heldOut!!,
                sessionId = sessionId
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST", "RedundantSuppression",
                "UNNECESSARY_NOT_NULL_ASSERTION_ON_PLATFORM_TYPE")
            // The lookup signature mirrors the Kotlin defaults constructor: the six fields with
            // primitive boolean for heldOut, then the int mask and the marker type.
            val localConstructor: Constructor<WireContributionEntry> = this.constructorRef ?:
                WireContributionEntry::class.java.getDeclaredConstructor(String::class.java,
                WireScan::class.java, WireGps::class.java, WirePinned::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Parameters whose mask bit is still set receive their declared defaults, so the
            // locals passed for them are ignored; the trailing null fills the marker slot.
            return localConstructor.newInstance(
                ts ?: throw Util.missingProperty("ts", "ts", reader),
                scan ?: throw Util.missingProperty("scan", "scan", reader),
                gps,
                pinned,
                heldOut,
                sessionId,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WireContributionEntry?) {
        if (value_ == null) {
            // Null is rejected outright; callers that need null output wrap this adapter with
            // nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys go out in declaration order; null gps, pinned or sessionId values are handed to the
        // nullable delegates rather than skipped here.
        writer.beginObject()
        writer.name("ts")
        stringAdapter.toJson(writer, value_.ts)
        writer.name("scan")
        wireScanAdapter.toJson(writer, value_.scan)
        writer.name("gps")
        nullableWireGpsAdapter.toJson(writer, value_.gps)
        writer.name("pinned")
        nullableWirePinnedAdapter.toJson(writer, value_.pinned)
        writer.name("heldOut")
        booleanAdapter.toJson(writer, value_.heldOut)
        writer.name("sessionId")
        nullableStringAdapter.toJson(writer, value_.sessionId)
        writer.endObject()
    }
}
