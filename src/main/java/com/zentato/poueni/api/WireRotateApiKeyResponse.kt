/*
 * Holds a rotated-key response: a required apiKey, plus previousKeyValidUntilUtc defaulting to
 * null.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireRotateApiKeyResponse(
    val apiKey: String,
    val previousKeyValidUntilUtc: String? = null,
)
