/*
 * Holds a single count, which defaults to zero when omitted.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireCountResponse(
    val total: Int = 0,
)
