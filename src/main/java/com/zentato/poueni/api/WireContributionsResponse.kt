package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

/** Contributions list response. */
@JsonClass(generateAdapter = true)
data class WireContributionsResponse(
    val total: Int,
    val returned: Int,
    val offset: Int,
    val items: List<WireContributionRow> = emptyList(),
)
