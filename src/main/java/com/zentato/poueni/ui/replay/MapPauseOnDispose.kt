package com.zentato.poueni.ui.replay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import org.osmdroid.views.MapView

/** Pauses the map when it leaves composition. */
@Composable
internal fun MapPauseOnDispose(mapView: MapView) {
    // Keyed on mapView, so a new MapView disposes the effect and pauses the old one before the new
    // effect starts.
    DisposableEffect(mapView) {
        // Only pauses; resuming is left to whoever shows the map again.
        onDispose { mapView.onPause() }
    }
}
