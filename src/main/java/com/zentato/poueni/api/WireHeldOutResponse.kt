/*
 * Paged list response whose every field defaults, so even an empty object parses.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireHeldOutResponse(
    val total: Int = 0,
    val returned: Int = 0,
    val offset: Int = 0,
    val items: List<WireHeldOutRow> = emptyList(),
)
