/*
 * Holds total, returned and offset counts plus a list of WireReplayEvalRow items, empty by
 * default.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireReplayEvalResponse(
    val total: Int,
    val returned: Int,
    val offset: Int,
    val items: List<WireReplayEvalRow> = emptyList(),
)
