/*
 * Single held-out row: id, coordinates, nested scan and optional sessionId.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireHeldOutRow(
    val id: Long,
    val gpsLat: Double,
    val gpsLng: Double,
    val scan: WireLocateScan,
    val sessionId: String? = null,
)
