package com.zentato.poueni.scanning

import com.zentato.poueni.location.GpsFix

/**
 * One scan step: the Wi-Fi access points and cells seen at [ts] (epoch ms), with the GPS fix that
 * was current at that moment, or null when there was none. Whether the fix is close enough in time
 * to be shipped as this scan's position is decided later (see GPS_PAIR_WINDOW_MS).
 */
data class ScanFrame(
    val ts: Long,
    val wifi: List<WifiObservation>,
    val cell: List<CellObservation>,
    val gps: GpsFix?,
)
