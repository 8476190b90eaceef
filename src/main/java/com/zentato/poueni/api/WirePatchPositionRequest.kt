/*
 * Request body for a position update, holding one latitude and longitude pair.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class WirePatchPositionRequest(
    val lat: Double,
    val lng: Double,
)
