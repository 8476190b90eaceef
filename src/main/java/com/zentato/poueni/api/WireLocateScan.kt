/*
 * Scan payload holding a timestamp string plus lists of Wi-Fi and cell readings.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireLocateScan(
    val ts: String,
    val wifi: List<WireWifi>,
    val cell: List<WireCell>,
)
