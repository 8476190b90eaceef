package com.zentato.poueni.scanning

import android.net.wifi.ScanResult
import java.security.MessageDigest

/**
 * One observed Wi-Fi access point.
 *
 * ## Privacy
 *
 * There is no SSID field: [from] hashes the SSID the moment the scan result is read, so the
 * readable network name is kept nowhere and only [ssidHash] (SHA-256, truncated) can leave the
 * device. A hidden network (blank SSID) has a null hash.
 */
data class WifiObservation(
    val bssid: String,
    val rssi: Int,
    val ssidHash: String?,
    /** IEEE channel number derived from [freqMhz]; null for a frequency outside 2.4/5/6 GHz. */
    val channel: Int?,
    val freqMhz: Int,
) {
    companion object {
        /** Hex characters kept from the SHA-256 digest (64 bits). */
        const val SSID_HASH_HEX_CHARS = 16

        /** Null when the result carries no BSSID, since an access point is keyed by it. */
        fun from(result: ScanResult): WifiObservation? {
            val bssid = result.BSSID ?: return null
            @Suppress("DEPRECATION") // wifiSsid needs API 33; SSID is the same name as a String.
            val ssid: String? = result.SSID
            return WifiObservation(
                bssid = bssid,
                rssi = result.level,
                ssidHash = hashSsid(ssid),
                channel = channelOf(result.frequency),
                freqMhz = result.frequency,
            )
        }

        /** One-way hash of an SSID: lowercase hex SHA-256 of its UTF-8 bytes, truncated. */
        fun hashSsid(ssid: String?): String? {
            if (ssid.isNullOrBlank()) return null
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(ssid.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }.take(SSID_HASH_HEX_CHARS)
        }

        /** 2.4 GHz (1–14), 5 GHz and 6 GHz channel numbering. */
        private fun channelOf(freqMhz: Int): Int? = when (freqMhz) {
            2484 -> 14
            in 2412..2472 -> (freqMhz - 2407) / 5
            in 5160..5885 -> (freqMhz - 5000) / 5
            5935 -> 2
            in 5955..7115 -> (freqMhz - 5950) / 5
            else -> null
        }
    }
}
