package com.zentato.poueni.ui.map

import android.graphics.Color
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentato.poueni.api.WireContributionRow
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.location.GpsFix
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

/**
 * OpenStreetMap canvas. Shows:
 * - A marker for the live GPS position (tracked as it updates).
 * - A polyline + dot markers for the recent [LocalContribution] rows
 *   so the user sees where their scans went.
 * - Server-stored contributions; tapping one opens the correction sheet.
 * - The predicted position, linked to the GPS fix by an error line.
 * - The hold-out pin and its controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(onBack: () -> Unit, model: MapViewModel = viewModel()) {
    val context = LocalContext.current
    val gps by model.currentGps.collectAsStateWithLifecycle()
    val recent by model.recent.collectAsStateWithLifecycle()
    val prediction by model.currentPrediction.collectAsStateWithLifecycle()
    val serverRows by model.serverContributions.collectAsStateWithLifecycle()
    var selectedRow by remember { mutableStateOf<WireContributionRow?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Auto-follow: while on, the map re-centres on each new GPS fix.
    // Panning the map turns it off; the recentre FAB turns it on.
    // Default on — the screen opens with the user inside the marker.
    var autoFollow by remember { mutableStateOf(true) }

    // Hold-out estimate test: scanning state plus the pinned location.
    val running by model.isRunning.collectAsStateWithLifecycle()
    val pinnedHoldOut by model.pinnedHoldOut.collectAsStateWithLifecycle()
    val pinnedRecorded by model.pinnedRecorded.collectAsStateWithLifecycle()
    // Transient pin-placement mode armed from the hold-out controls: the
    // next map tap drops the hold-out pin. Plain local state — leaving the
    // screen naturally cancels it.
    var placingPin by remember { mutableStateOf(false) }

    // A stable lambda so re-taps after arming Pin mode dispatch to the
    // latest code without re-allocating MapEventsOverlay every recomposition.
    val onMapTap by rememberUpdatedState { point: GeoPoint ->
        if (placingPin) {
            model.setPinnedHoldOut(point.latitude, point.longitude)
            placingPin = false
        }
    }

    // The MapView is built once per composition and reused across recompositions. The `gps` value
    // read inside is only the value at creation time, so later fixes reach the map through the
    // effects below, not through this block.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(18.0)
            // Seed the initial centre from the GPS fix if we have one
            // — otherwise use a fixed default so the map isn't blank
            // before the first fix lands.
            val seed = gps
            val center = if (seed != null) {
                GeoPoint(seed.lat, seed.lng)
            } else {
                GeoPoint(35.18, 33.38)
            }
            controller.setCenter(center)
            // The receiver turns map tap events into state updates via the
            // stable [onMapTap] lambda, which consults [placingPin].
            val taps = MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                    if (p != null) onMapTap(p)
                    // Returning false leaves the tap unconsumed, so other overlays on the map can
                    // still handle the same tap.
                    return false
                }
                override fun longPressHelper(p: GeoPoint?): Boolean = false
            })
            overlays.add(taps)
            // A drag by the user turns auto-follow off, so the next fix doesn't pull the map back.
            overlays.add(object : Overlay() {
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, dx: Float, dy: Float, map: MapView?): Boolean {
                    autoFollow = false
                    return false
                }
            })
        }
    }

    // Keep the marker pinned to the latest GPS fix and re-centre only
    // while autoFollow is on.
    LaunchedEffect(gps, autoFollow) {
        // A null fix returns early and leaves any earlier GPS marker in place, so the marker only
        // moves when a real fix arrives.
        val fix = gps ?: return@LaunchedEffect
        val geo = GeoPoint(fix.lat, fix.lng)
        refreshGpsMarker(mapView, geo)
        if (autoFollow) {
            mapView.controller.animateTo(geo)
        }
    }

    // Refresh the recent-contribution polyline + dots whenever the
    // ViewModel pushes a new list. We rebuild overlays each time —
    // simple and predictable.
    LaunchedEffect(recent) {
        refreshTrail(mapView, recent)
    }

    // Server-side contributions overlay. Tapping a marker selects the row
    // and opens the correction sheet.
    LaunchedEffect(serverRows) {
        refreshServerMarkers(mapView, serverRows) { row -> selectedRow = row }
    }

    // Predicted-position marker + a line from the live GPS fix to it.
    // The line is the visual cue that the two are paired — useful
    // while the user is mid-walk and watching the marker drift
    // ahead/behind their actual dot.
    LaunchedEffect(prediction, gps) {
        refreshPrediction(mapView, prediction, gps)
    }

    // Hold-out pin marker.
    LaunchedEffect(pinnedHoldOut) {
        refreshHoldOutPin(mapView, pinnedHoldOut)
    }

    // Ties the MapView's resume and pause to this screen being in composition. Pause runs when the
    // screen leaves.
    DisposableEffect(Unit) {
        mapView.onResume()
        onDispose { mapView.onPause() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { BackIconButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Capture-sample FAB, above the recentre FAB.
                FloatingActionButton(
                    onClick = {
                        scope.launch { model.captureSampleNow() }
                    },
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    content = { Text("Capture") },
                )
                // Recentre FAB: jumps back to the current GPS fix and turns
                // auto-follow back on.
                FloatingActionButton(
                    onClick = {
                        val fix = gps
                        // Only move the camera when there is a fix.
                        if (fix != null) {
                            // Without a fix the camera stays where it is, but auto-follow is still
                            // switched on, so the first fix to arrive recentres the map.
                            mapView.controller.animateTo(GeoPoint(fix.lat, fix.lng))
                            // Zoom in a step for a closer look at the area.
                            mapView.controller.setZoom(19.0)
                        }
                        autoFollow = true
                    },
                    containerColor = MaterialTheme.colorScheme.primary,
                    content = { Text("Recentre") },
                )
            }
        },
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize(),
            )
            // Hold-out test: scan controls + pin placement, top-anchored
            // so the map below stays unobstructed for the estimate overlay.
            if (running || placingPin || pinnedHoldOut != null) {
                HoldOutPinControls(
                    isRunning = running,
                    placing = placingPin,
                    pin = pinnedHoldOut,
                    pinnedRecorded = pinnedRecorded,
                    onStartPlacing = { placingPin = true },
                    onCancelPlacing = { placingPin = false },
                    onClearPin = { model.clearPinnedHoldOut() },
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
            // Lightweight status overlay so the user knows what the
            // map is showing — GPS accuracy, count of recent scans,
            // server rows and the prediction error.
            val recentCount = recent.size
            // `format` uses the default locale, so the decimal separator follows the device
            // settings.
            val gpsLabel = gps?.let { "GPS: ±%.1f m".format(it.accuracyM) } ?: "GPS: no fix"
            val predictionLabel = prediction?.let {
                "pred ±%.1f m".format(it.accuracyM) +
                    (gps?.let { g ->
                        " · err %.1f m".format(haversineMetres(g.lat, g.lng, it.lat, it.lng))
                    } ?: "")
            } ?: ""
            Text(
                text = "$gpsLabel · $recentCount recent · ${serverRows.size} on server" +
                    if (predictionLabel.isNotEmpty()) " · $predictionLabel" else "",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp)
                    // Light map tiles under the dark theme's light text: keep it on the surface.
                    .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.small)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            selectedRow?.let { row ->
                CorrectionSheet(
                    row = row,
                    currentGps = gps,
                    onDismiss = { selectedRow = null },
                    onConfirm = { fix ->
                        model.correctPosition(row.id, fix.lat, fix.lng) { ok ->
                            scope.launch {
                                // The callback may arrive off the composition, so the snackbar is
                                // launched in the remembered scope.
                                snackbarHostState.showSnackbar(
                                    if (ok) "Correction sent — server is re-calibrating."
                                    else "Couldn't apply correction right now. Will retry when the app is restarted.",
                                )
                            }
                        }
                        selectedRow = null
                    },
                )
            }
        }
    }
}

/**
 * Haversine distance in metres between two lat/lng points. Used to
 * surface "how far off is the predicted dot from the real GPS dot"
 * in the Map overlay.
 */
private fun haversineMetres(
    aLat: Double, aLng: Double,
    bLat: Double, bLng: Double,
): Double {
    // With this radius, one degree of latitude comes to about 2·π·6,371,008.8 / 360 ≈ 111,195 m.
    val r = 6_371_008.8 // mean Earth radius, metres
    val phi1 = Math.toRadians(aLat)
    val phi2 = Math.toRadians(bLat)
    val dPhi = Math.toRadians(bLat - aLat)
    val dLam = Math.toRadians(bLng - aLng)
    // `a` is the haversine term, squared sine of half the latitude difference plus the
    // cosine-weighted longitude term. It stays in [0, 1] for valid inputs, which keeps
    // `asin(sqrt(a))` defined.
    val a = sin(dPhi / 2).let { s -> s * s } +
        cos(phi1) * cos(phi2) * sin(dLam / 2).let { s -> s * s }
    // Identical points give a = 0 and so a distance of 0 m.
    return 2 * r * asin(sqrt(a))
}

// IDs tagged on each overlay let us replace just that family of markers
// when the ViewModel pushes fresh data, without disturbing the user-pan
// state or other overlays. osmdroid Marker has `setId(String)` for this.
private const val GPS_MARKER_ID = "gps-current"
private const val TRAIL_POLYLINE_ID = "trail-polyline"
private const val TRAIL_MARKER_PREFIX = "trail-"
private const val SERVER_MARKER_PREFIX = "server-"
private const val PRED_MARKER_ID = "predicted-current"
private const val PRED_LINE_ID = "predicted-error-line"

/** Soft orange/red for the predicted-position marker. */
private val PRED_COLOR: Int = Color.argb(255, 230, 120, 90)

// Dot colours: blue for training scans, orange for held-out scans,
// green for corrected server rows. Fully opaque so markers stand out
// against the MAPNIK background.
private val TRAIL_TRAINING_COLOR: Int = Color.argb(255, 124, 156, 255)
private val TRAIL_HELD_OUT_COLOR: Int = Color.argb(255, 230, 120, 90)
private val SERVER_CORRECTED_COLOR: Int = Color.argb(255, 52, 199, 89)

private fun refreshGpsMarker(view: MapView, point: GeoPoint) {
    // Remove the previous GPS marker first. Every fix adds a new Marker, so without this the
    // overlays list would gain one stale marker per update.
    view.overlays.removeAll { it is Marker && it.id == GPS_MARKER_ID }
    val marker = Marker(view).apply {
        id = GPS_MARKER_ID
        position = point
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        title = "You are here"
    }
    view.overlays.add(marker)
    view.invalidate()
}

private fun refreshPrediction(
    view: MapView,
    prediction: PredictedFix?,
    gps: GpsFix?,
) {
    // Both the marker and the error line are cleared on every run, including when there is no
    // prediction. This means a prediction that goes null removes both from the map.
    view.overlays.removeAll { it is Marker && it.id == PRED_MARKER_ID }
    view.overlays.removeAll { it is Polyline && it.id == PRED_LINE_ID }
    if (prediction == null) {
        view.invalidate()
        return
    }
    val predictedPoint = GeoPoint(prediction.lat, prediction.lng)
    val marker = Marker(view).apply {
        id = PRED_MARKER_ID
        position = predictedPoint
        // Anchor at the centre, where the dot is drawn, so it sits on the predicted point.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        title = "Predicted (kNN, ${prediction.matchedNeighbours} neighbours)"
        icon = makeDotDrawable(view, PRED_COLOR, 26)
    }
    view.overlays.add(marker)
    // Line from GPS marker → predicted marker so the user can visually
    // gauge the error vector. Skipped when no GPS fix is available —
    // there's nothing meaningful to connect to.
    if (gps != null) {
        val line = Polyline().apply {
            id = PRED_LINE_ID
            outlinePaint.color = Color.argb(180, 230, 120, 90)
            outlinePaint.strokeWidth = 3f
            setPoints(listOf(GeoPoint(gps.lat, gps.lng), predictedPoint))
        }
        view.overlays.add(line)
    }
    view.invalidate()
}

private fun refreshTrail(view: MapView, recent: List<LocalContribution>) {
    // Clear by prefix and by ID, because the number of trail dots changes between lists. An
    // exact-ID removal would leave extra dots behind when the list shrinks.
    view.overlays.removeAll {
        (it is Marker && it.id?.startsWith(TRAIL_MARKER_PREFIX) == true) ||
            (it is Polyline && it.id == TRAIL_POLYLINE_ID)
    }
    if (recent.isEmpty()) {
        view.invalidate()
        return
    }
    // Reverse the recent rows for polyline path order so the line walks
    // the user's actual track.
    val ordered = recent.asReversed()
    val line = Polyline().apply {
        id = TRAIL_POLYLINE_ID
        outlinePaint.color = Color.argb(140, 124, 156, 255)
        outlinePaint.strokeWidth = 4f
        setPoints(ordered.map { GeoPoint(it.gpsLat, it.gpsLng) })
    }
    view.overlays.add(line)
    ordered.forEachIndexed { idx, row ->
        val marker = Marker(view).apply {
            // Dot IDs restart at 0 on each rebuild. They only need to share the prefix so the next
            // refresh can find and remove them.
            id = "$TRAIL_MARKER_PREFIX$idx"
            position = GeoPoint(row.gpsLat, row.gpsLng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            // Held-out scans get the same orange as a server hold-out
            // marker so both read as one semantic. Training-sample trail
            // dots stay blue.
            val (label, colour) = if (row.heldOut) {
                "Held-out scan" to TRAIL_HELD_OUT_COLOR
            } else {
                "Training scan" to TRAIL_TRAINING_COLOR
            }
            title = "$label · ±%.1f m".format(row.gpsAccuracyM)
            // Small filled circle drawn programmatically.
            icon = makeDotDrawable(view, colour)
        }
        view.overlays.add(marker)
    }
    view.invalidate()
}

private fun refreshServerMarkers(
    view: MapView,
    rows: List<WireContributionRow>,
    onTap: (WireContributionRow) -> Unit,
) {
    // Strip the previous batch then add fresh markers. Tagged with
    // SERVER_MARKER_PREFIX so we don't disturb the local trail dots.
    view.overlays.removeAll {
        it is Marker && it.id?.startsWith(SERVER_MARKER_PREFIX) == true
    }
    rows.forEach { row ->
        val colour = when {
            row.corrected -> SERVER_CORRECTED_COLOR
            row.heldOut -> TRAIL_HELD_OUT_COLOR
            else -> TRAIL_TRAINING_COLOR
        }
        val marker = Marker(view).apply {
            // The ID embeds the server row ID, so each marker can be traced back to its row.
            id = "$SERVER_MARKER_PREFIX${row.id}"
            position = GeoPoint(row.lat, row.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = if (row.corrected) "Corrected · tap to adjust" else "Tap to correct"
            icon = makeDotDrawable(view, colour, 28)
            // Returning true consumes the click, so it does not also reach the tap overlay
            // underneath.
            setOnMarkerClickListener { _, _ ->
                onTap(row)
                true
            }
        }
        view.overlays.add(marker)
    }
    view.invalidate()
}

/**
 * Correction bottom sheet for a server row. Confirms the correction
 * with the current GPS fix, or cancels.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CorrectionSheet(
    row: WireContributionRow,
    currentGps: GpsFix?,
    onDismiss: () -> Unit,
    onConfirm: (GpsFix) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Correct this point", style = MaterialTheme.typography.titleLarge)
            Text(
                "Recorded ${row.ts}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Current: %.6f, %.6f · ±%.1f m".format(row.lat, row.lng, row.accuracyM),
                style = MaterialTheme.typography.bodyMedium,
            )
            // This note is informational only. Confirming still sends a new correction for an
            // already corrected row.
            if (row.corrected) {
                Text(
                    "Already corrected once — the original fix is preserved.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The button is disabled without a fix. The null check in `onClick` also guarantees
            // `onConfirm` never receives a null fix.
            Button(
                onClick = { currentGps?.let { onConfirm(it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = currentGps != null,
            ) {
                GpsFixLabel(currentGps)
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Cancel") }
        }
    }
}
