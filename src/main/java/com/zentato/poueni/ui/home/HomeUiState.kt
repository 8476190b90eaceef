package com.zentato.poueni.ui.home

import com.zentato.poueni.scanning.ScanMode

data class HomeUiState(
    val isRunning: Boolean = false,
    val mode: ScanMode = ScanMode.Training,
    val pendingCount: Int = 0,
    val uploadedCount: Int = 0,
    /** GPS fix accuracy in metres. Null when there is no fix. */
    val gpsAccuracyM: Float? = null,
) {
    /** True once we have any GPS fix. */
    val hasGps: Boolean get() = gpsAccuracyM != null
}
