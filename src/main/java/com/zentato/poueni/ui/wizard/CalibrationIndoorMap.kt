/*
 * Renders the indoor calibration step as an osmdroid map, with an instruction card on top and
 * Finish and Cancel buttons at the bottom. One MapView is built once and kept across
 * recompositions. Its tap overlay reads the newest handler through an updated-state reference, so
 * a tap reaches onTap as latitude and longitude only while the step is IndoorPlacing. Each change
 * to ScannerState.pinnedHoldOut is mirrored as a single spot marker. The card and the Finish
 * button switch between placing instructions and a measuring countdown based on ui.step.
 */
package com.zentato.poueni.ui.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zentato.poueni.scanning.ScannerState
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Fallback map centre, used only when ScannerState has no GPS fix at the moment the map is
 * created.
 */
private const val CYPRUS_LAT = 35.18
private const val CYPRUS_LNG = 33.38
private const val DEFAULT_ZOOM = 19.0
/**
 * Tags the marker this screen adds, so it can be found and removed without touching other
 * overlays.
 */
private const val SPOT_MARKER_ID = "cal-spot"

/**
 * Indoor calibration map. While placing, the user taps the spot where they are standing on the map;
 * the pinned spot is shown as a marker. While measuring, a countdown is shown instead.
 */
@Composable
fun IndoorMapStep(
    ui: CalibrationUiState,
    onTap: (Double, Double) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    // Null when no spot is pinned; every new value reruns the marker effect below.
    val pin by ScannerState.pinnedHoldOut.collectAsStateWithLifecycle()
    val placing = ui.step == CalibrationStep.IndoorPlacing
    // Taps only count while placing; keep the latest handler for the map's listener.
    val onMapTap = remember(ui, onTap) {
        { p: GeoPoint ->
            if (ui.step == CalibrationStep.IndoorPlacing) onTap(p.latitude, p.longitude)
        }
    }
    // The overlay is created only once, so it calls tapRef.value at each tap instead of capturing
    // onMapTap. Without this, taps would keep using the handler and state from the first
    // composition.
    val tapRef = rememberUpdatedState(onMapTap)

    // remember has no keys, so the view and its overlays live as long as this composable stays in
    // composition. The centre is taken from the GPS fix only here, so later fixes do not move the
    // map.
    val mapView = remember {
        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(DEFAULT_ZOOM)
            val last = ScannerState.currentGps.value
            controller.setCenter(
                if (last != null) GeoPoint(last.lat, last.lng) else GeoPoint(CYPRUS_LAT, CYPRUS_LNG),
            )
            overlays.add(
                MapEventsOverlay(object : MapEventsReceiver {
                    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                        // Taps that resolve to no map point are ignored.
                        if (p != null) tapRef.value(p)
                        return false // let touches pass through for pan/zoom
                    }
                    // Long presses are not handled and pass through like taps.
                    override fun longPressHelper(p: GeoPoint?): Boolean = false
                }),
            )
        }
    }

    // Show the pinned spot as a marker, replacing any previous one.
    LaunchedEffect(pin) {
        // Clearing by id keeps at most one spot marker after each pin change; when pin becomes
        // null, the old marker is removed and nothing is re-added.
        mapView.overlays.removeAll(mapView.overlays.filterIsInstance<Marker>().filter { it.id == SPOT_MARKER_ID })
        pin?.let {
            mapView.overlays.add(
                Marker(mapView).apply {
                    id = SPOT_MARKER_ID
                    position = GeoPoint(it.lat, it.lng)
                    // Puts the icon's bottom centre on the point, so the pin's tip marks the
                    // tapped spot.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    title = "This spot"
                },
            )
        }
        // Redraws the map so that the removed or added marker shows at once.
        mapView.invalidate()
    }

    // Ties osmdroid's resume and pause to this composable entering and leaving composition;
    // mapView never changes, so the effect runs once.
    DisposableEffect(mapView) {
        mapView.onResume()
        onDispose { mapView.onPause() }
    }

    Box(Modifier.fillMaxSize()) {
        // The factory hands back the remembered view rather than creating a new one.
        AndroidView({ mapView }, Modifier.fillMaxSize())

        Card(
            Modifier
                .align(Alignment.TopCenter)
                .padding(12.dp)
                .fillMaxWidth(),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (placing) {
                    // spotsDone counts finished spots, so the next spot is numbered one higher;
                    // after 2 spots it reads Spot 3.
                    Text(
                        "Spot ${ui.spotsDone + 1} — tap where you're standing",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        if (ui.spotsDone == 0)
                            "Stand somewhere, then tap that exact spot on the map. Aim for 6–8 spots around the area."
                        else
                            "${ui.spotsDone} spot(s) done. Move a few steps, then tap your new spot. Tap Finish once you've done 6–8.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        "Stay still — measuring…  ${ui.countdownSec}s",
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
                .fillMaxWidth()
                // Light map tiles under the dark theme's button text: keep the buttons on the surface.
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Finish needs at least one finished spot and is off while measuring; with spotsDone 0
            // it stays disabled.
            Button(onFinish, Modifier.fillMaxWidth(), enabled = placing && ui.spotsDone > 0) {
                Text("Finish & see results (${ui.spotsDone} spots)")
            }
            // Cancel stays enabled while placing and while measuring.
            OutlinedButton(onCancel, Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}
