/*
 * Device event payload with a required deviceId and kind; battery and coordinates are optional and
 * null when absent.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireDeviceEventRequest(
    val deviceId: String,
    val kind: String,
    val batteryPct: Int? = null,
    val lat: Double? = null,
    val lng: Double? = null,
)
