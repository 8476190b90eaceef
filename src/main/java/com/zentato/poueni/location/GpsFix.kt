package com.zentato.poueni.location

/**
 * One usable GPS fix. Only fixes with `accuracy <= MAX_ACCURACY_M` ever reach consumers —
 * the collector drops anything gnarlier before it hits the StateFlow.
 */
data class GpsFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float,
    val ts: Long,
    val source: String = "fused",
)
