/*
 * Holds one scan: a timestamp string plus required Wi-Fi and cell lists.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireScan(
    val ts: String,
    val wifi: List<WireWifi>,
    val cell: List<WireCell>,
)
