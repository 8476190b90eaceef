/*
 * Holds lat, lng and a confidence Double, which Moshi maps to and from JSON.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WirePresenceMl(
    val lat: Double,
    val lng: Double,
    val confidence: Double,
)
