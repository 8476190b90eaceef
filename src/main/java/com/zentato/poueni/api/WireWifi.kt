/*
 * Wi-Fi scan entry in which bssid and rssi are required and the rest are nullable.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireWifi(
    val bssid: String,
    val rssi: Int,
    val ssidHash: String?,
    val channel: Int?,
    val freqMhz: Int?,
)
