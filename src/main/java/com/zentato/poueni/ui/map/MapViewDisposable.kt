/*
 * DisposableEffect result that pauses the given MapView when the effect leaves composition.
 */
package com.zentato.poueni.ui.map

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

private class MapViewDisposable(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() { mapView.onPause() }
}
