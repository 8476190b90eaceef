/*
 * Immutable value holding a predicted latitude, longitude, accuracy, matched-neighbour count and
 * timestamp.
 */
package com.zentato.poueni.ui.map

data class PredictedFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val matchedNeighbours: Int,
    val ts: Long,
)
