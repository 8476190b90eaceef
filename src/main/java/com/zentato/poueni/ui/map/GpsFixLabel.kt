/*
 * Row label showing GPS accuracy to one decimal place, e.g. accuracyM 3.0 shows ±3.0 m, or a
 * waiting message when gps is null.
 */
package com.zentato.poueni.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zentato.poueni.location.GpsFix

@Composable
internal fun RowScope.GpsFixLabel(gps: GpsFix?) {
    Text(
        if (gps != null) "Move to current GPS (±%.1f m)".format(gps.accuracyM)
        else "Waiting for GPS fix…",
    )
}
