/*
 * Immutable JSON model with id, ts, lat, lng and accuracyM required, and heldOut and corrected
 * defaulting to false.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireContributionRow(
    val id: Long,
    val ts: String,
    val lat: Double,
    val lng: Double,
    val accuracyM: Float,
    val heldOut: Boolean = false,
    val corrected: Boolean = false,
)
