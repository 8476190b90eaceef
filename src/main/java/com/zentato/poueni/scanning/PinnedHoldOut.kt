package com.zentato.poueni.scanning

/**
 * One pinned hold-out point, stored as separate [lat] and [lng] fields.
 */
data class PinnedHoldOut(
    val lat: Double,
    val lng: Double,
    val heldOut: Boolean = true,
)
