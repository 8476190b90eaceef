/*
 * Room entity for one locally stored contribution. It holds a scan payload as JSON text, a GPS
 * position with its accuracy in metres, and flags for uploaded and held out.
 */
package com.zentato.poueni.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_contributions")
data class LocalContribution(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long,
    val scanJson: String,
    val gpsLat: Double,
    val gpsLng: Double,
    val gpsAccuracyM: Float,
    val uploaded: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val heldOut: Boolean = false,
)
