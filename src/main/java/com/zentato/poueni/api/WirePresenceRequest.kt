/*
 * Carries a required deviceId with optional gps, mlEstimate and batteryPct, each defaulting to
 * null.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WirePresenceRequest(
    val deviceId: String,
    val gps: WirePresenceGps? = null,
    val mlEstimate: WirePresenceMl? = null,
    val batteryPct: Int? = null,
)
