package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

/** Acknowledgement of an API key action. */
@JsonClass(generateAdapter = true)
data class WireApiKeyActionResponse(
    val ok: Boolean = false,
    val detail: String = "",
)
