/*
 * Update description parsed from JSON by Moshi; only notes may be absent, defaulting to null.
 */
package com.zentato.poueni.update

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String? = null
)
