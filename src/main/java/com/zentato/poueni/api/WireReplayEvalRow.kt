/*
 * Holds one evaluation row with id, timestamp text and coordinates; missing fields default to
 * heldOut false, matchedNeighbours 0, status "ok", others null.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireReplayEvalRow(
    val id: Long,
    val ts: String,
    val lat: Double,
    val lng: Double,
    val heldOut: Boolean = false,
    val predictedLat: Double? = null,
    val predictedLng: Double? = null,
    val accuracyM: Double? = null,
    val errorM: Double? = null,
    val matchedNeighbours: Int = 0,
    val status: String = "ok",
)
