/*
 * Converts VersionManifest to and from JSON for Moshi. fromJson matches names against a fixed
 * options list, rejects explicit nulls for required fields and skips unknown keys. It also records
 * in a bitmask whether notes appeared, so the declared default is applied when it did not. toJson
 * writes the four fields in a fixed order.
 */
package com.zentato.poueni.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class VersionManifestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VersionManifest>() {
    /**
     * The index order here sets the cases in fromJson: 0 is versionCode, 1 versionName, 2 apkUrl
     * and 3 notes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("versionCode", "versionName",
        "apkUrl", "notes")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "versionCode")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "versionName")

    /**
     * Notes needs its own nullable adapter because an explicit JSON null is allowed there but
     * rejected for the required strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "notes")

    /**
     * Caches the reflective default-argument constructor; Volatile makes a cached value visible
     * across threads, and a race only looks it up twice.
     */
    @Volatile
    private var constructorRef: Constructor<VersionManifest>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("VersionManifest").append(')')
    }

    override fun fromJson(reader: JsonReader): VersionManifest {
        var versionCode: Int? = null
        var versionName: String? = null
        var apkUrl: String? = null
        var notes: String? = null
        // Bit 3 stands for notes, the fourth constructor parameter, and a set bit asks the
        // constructor to use the default; -1 starts with every bit set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    versionCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode",
                        "versionCode", reader)
                }
                1 -> {
                    versionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionName",
                        "versionName", reader)
                }
                2 -> {
                    apkUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apkUrl",
                        "apkUrl", reader)
                }
                3 -> {
                    notes = nullableStringAdapter.fromJson(reader)

                    // Marks notes as given even when the JSON value was null, so an explicit null
                    // is kept; -1 and not 8 gives 0xfffffff7.
                    mask0 = mask0 and 0x8.inv()
                }
                -1 -> {
                    // Unknown names give -1, and both name and value are skipped so extra keys
                    // don't fail parsing.
                    reader.skipName()

                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A mask of 0xfffffff7 means notes was present, so the plain constructor suffices; any
        // other mask means it was missing.
        return if (mask0 == 0xfffffff7.toInt()) {
            VersionManifest(
                versionCode = versionCode ?: throw Util.missingProperty("versionCode",
                    "versionCode", reader),
                versionName = versionName ?: throw Util.missingProperty("versionName",
                    "versionName", reader),
                apkUrl = apkUrl ?: throw Util.missingProperty("apkUrl", "apkUrl", reader),
                notes = notes
            )
        } else {
            // Kotlin's default-argument constructor takes the four values, the mask and a marker;
            // with the notes bit set it substitutes the declared default for the passed null.
            val localConstructor: Constructor<VersionManifest> = this.constructorRef ?:
                VersionManifest::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Required fields are checked on this path too; a missing one throws a descriptive
            // error naming the property.
            localConstructor.newInstance(
                versionCode ?: throw Util.missingProperty("versionCode", "versionCode", reader),
                versionName ?: throw Util.missingProperty("versionName", "versionName", reader),
                apkUrl ?: throw Util.missingProperty("apkUrl", "apkUrl", reader),
                notes,
                mask0,
                null
            )
        }
    }

    /**
     * Rejects a null root value, as the message says, unless the adapter is wrapped with nullSafe;
     * notes goes through the nullable adapter, so a null is passed on to the writer.
     */
    override fun toJson(writer: JsonWriter, value_: VersionManifest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("versionCode")
        intAdapter.toJson(writer, value_.versionCode)
        writer.name("versionName")
        stringAdapter.toJson(writer, value_.versionName)
        writer.name("apkUrl")
        stringAdapter.toJson(writer, value_.apkUrl)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value_.notes)
        writer.endObject()
    }
}
