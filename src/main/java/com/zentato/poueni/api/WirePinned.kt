/*
 * Immutable latitude and longitude pair, serialised as a JSON object through Moshi.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WirePinned(
    val lat: Double,
    val lng: Double
)
