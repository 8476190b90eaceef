/*
 * Immutable result of a locate call, carrying a position with its accuracy, confidence, model
 * version, neighbour count and latency.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class WireLocateResponse(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val confidence: Double,
    val modelVersion: String,
    val matchedNeighbours: Int,
    val latencyMs: Int,
)
