/*
 * Holds lat, lng and accuracyM, which Moshi maps to and from JSON.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WirePresenceGps(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float,
)
