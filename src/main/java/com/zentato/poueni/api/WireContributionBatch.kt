/*
 * Groups a device's cell contributions with an optional consent id for JSON.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireContributionBatch(
    val deviceId: String,
    val userConsentId: String? = null,
    val contributions: List<WireContributionEntry>,
)
