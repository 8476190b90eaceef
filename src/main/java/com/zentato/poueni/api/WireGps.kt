/*
 * Location fix serialized with Moshi; source falls back to "fused" when absent.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireGps(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float,
    val source: String = "fused",
)
