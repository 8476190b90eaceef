/*
 * Shows a recorded walk as a replay, driven by the state that ReplayViewModel emits. ReplayScreen
 * chooses a loading message, an error with retry, an empty notice or the player, and a local
 * estimateMode flag decides whether load or loadWithEstimates runs. ReplayContent owns the
 * playhead index, the play flag and one remembered osmdroid MapView. A timed effect moves the
 * playhead forward, and a second effect rebuilds the map overlays through refreshReplay whenever
 * the playhead or the list changes. ReplayControls reads the same playhead to fill in the labels
 * and the slider, and sends seeks and play toggles back to ReplayContent.
 */
package com.zentato.poueni.ui.replay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zentato.poueni.ui.map.makeDotDrawable
import kotlinx.coroutines.delay
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Walk replay. Plays back a user's walk (training / held-out / corrected points)
 * on osmdroid with a playhead slider. The data comes from [ReplayViewModel];
 * this composable owns the state machine — loading, the empty "war-walk a bit
 * first", the error+retry, and the player.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReplayScreen(onBack: () -> Unit, model: ReplayViewModel = viewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the UI
    // sees no updates in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // Uses plain remember, so the flag resets to false after a configuration change. It picks the
    // loading text, the retry target and the switch position.
    var estimateMode by remember { mutableStateOf(false) }
    // Keyed on model so ReplayContent gets the same callback across recompositions. The flag is
    // set before the reload so the Loading branch already shows the estimate text.
    val toggleEstimate = remember(model) {
        { on: Boolean ->
            estimateMode = on
            if (on) model.loadWithEstimates() else model.load()
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Walk replay") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )
    }) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            when (val s = state) {
                is ReplayUiState.Loading -> CenterMessage(
                    if (estimateMode) "Computing model estimates…" else "Loading your walk…",
                )
                is ReplayUiState.Error -> ReplayError(s.message) {
                    // Retry repeats whichever loader matches the current switch position, so a
                    // failed estimate load is retried with estimates.
                    if (estimateMode) model.loadWithEstimates() else model.load()
                }
                is ReplayUiState.Ready -> {
                    // ReplayContent calls points.first() when it creates the map, so this check is
                    // what keeps an empty list from throwing NoSuchElementException there.
                    if (s.points.isEmpty()) CenterMessage(
                        "No contributions yet. War-walk with the scanner, then replay it here.",
                    ) else ReplayContent(s.points, estimateMode, toggleEstimate)
                }
            }
        }
    }
}

/**
 * Full-screen centred notice, used for both loading and the empty walk.
 */
@Composable
private fun CenterMessage(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            message, Modifier.padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Error text with a Retry button; onRetry is the caller's reload lambda.
 */
@Composable
private fun ReplayError(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Button(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
private fun ReplayContent(
    points: List<ReplayPoint>,
    showEstimate: Boolean,
    onToggleEstimate: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on points, so a new list (for example after toggling estimates) resets the playhead to
    // 0 and stops playback.
    var playhead by remember(points) { mutableIntStateOf(0) }
    var isPlaying by remember(points) { mutableStateOf(false) }

    // Not keyed, so one MapView lives as long as this composable. It is centred on the first point
    // only at creation; later lists are followed by refreshReplay's animateTo.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(18.0)
            controller.setCenter(GeoPoint(points.first().lat, points.first().lng))
        }
    }

    // Auto-advance while playing; stop at the end. Keyed on the index so each
    // tick schedules the next from the freshly-emitted playhead.
    LaunchedEffect(isPlaying, playhead, points) {
        // The effect restarts whenever isPlaying, playhead or points change, so a seek or pause
        // cancels the pending delay. A non-null next index restarts the effect for the next tick,
        // and null ends playback.
        if (!isPlaying) return@LaunchedEffect
        delay(PLAY_TICK_MS)
        val next = WalkReplay.nextIndex(playhead, points.size)
        if (next == null) isPlaying = false else playhead = next
    }

    // Re-draw the overlays only when the playhead or the points change.
    LaunchedEffect(playhead, points) { refreshReplay(mapView, points, playhead) }

    // Runs once. It resumes the map when it enters composition and pauses it on disposal, which
    // ties osmdroid to this screen, not to the activity lifecycle.
    DisposableEffect(Unit) {
        mapView.onResume()
        onDispose { mapView.onPause() }
    }

    // Seeking always pauses, and the index is clamped to the list before it becomes the playhead.
    val onSeek = remember(points) { { index: Int ->
        isPlaying = false
        playhead = WalkReplay.clampIndex(index, points.size)
    } }
    // points.size - 1 is the last index. For 10 points, pressing play at index 9 restarts from 0.
    val onPlayToggle = remember(points) { {
        // If play is starting at the very end, rewind to the start first.
        if (!isPlaying && playhead >= points.size - 1) playhead = 0
        isPlaying = !isPlaying
    } }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the map all the height the controls leave free.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The map's tiles would otherwise be drawn over the controls below it.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize().clipToBounds())
        }
        ReplayControls(points, playhead, isPlaying, showEstimate, onToggleEstimate, onSeek, onPlayToggle)
    }
}

@Composable
private fun ReplayControls(
    points: List<ReplayPoint>,
    playhead: Int,
    isPlaying: Boolean,
    showEstimate: Boolean,
    onToggleEstimate: (Boolean) -> Unit,
    onSeek: (Int) -> Unit,
    onPlayToggle: () -> Unit,
) {
    // getOrNull gives null for an out-of-range playhead, and then the label falls back to
    // "training". Corrected wins over held-out, the same order refreshReplay uses for the marker
    // colour.
    val point = points.getOrNull(playhead)
    val label = when {
        point?.corrected == true -> "corrected"
        point?.heldOut == true -> "held-out"
        else -> "training"
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show model estimate", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = showEstimate, onCheckedChange = onToggleEstimate)
        }
        // Shown one-based: playhead 0 of 12 points reads "Point 1 / 12".
        Text(
            "Point ${playhead + 1} / ${points.size} · $label",
            style = MaterialTheme.typography.titleSmall,
        )
        // Coordinates are printed with six decimals.
        point?.let {
            Text(
                "Actual: ${"%.6f".format(it.lat)}, ${"%.6f".format(it.lng)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A missing errorM is printed as 0.0 m. Only a real estimate gets the accent colour; the
        // fallback text is muted.
        if (showEstimate) {
            Text(
                when {
                    point == null -> ""
                    point.hasEstimate ->
                        "Estimate: ${"%.6f".format(point.predictedLat)}, " +
                            "${"%.6f".format(point.predictedLng)} · off by ${"%.1f".format(point.errorM ?: 0.0)} m"
                    else -> "Estimate: no prediction here (too few neighbours)"
                },
                color = if (point?.hasEstimate == true) PRED_COLOR_COMPOSE
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onPlayToggle) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                )
            }
            // Each drag step turns the fraction back into an index and seeks, so dragging also
            // pauses playback.
            Slider(
                value = WalkReplay.indexToFraction(playhead, points.size),
                onValueChange = { fraction -> onSeek(WalkReplay.fractionToIndex(fraction, points.size)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Redraw the replay overlay set at [playhead]: the faint full path, the solid
 * walked path, the moving coloured marker, and (when the point has one) the
 * model estimate with its error line back to the real point.
 * Replaced wholesale each tick rather than diffed.
 */
private fun refreshReplay(mapView: MapView, points: List<ReplayPoint>, playhead: Int) {
    // Only overlays tagged with this screen's IDs are matched, so any other overlays on the map
    // stay. They are gathered into a separate list before removal.
    val stale = mapView.overlays.filter { o ->
        (o is Marker && (o.id == REPLAY_MARKER_ID || o.id == PRED_MARKER_ID)) ||
            (o is Polyline && (o.id == FULL_PATH_ID || o.id == WALKED_PATH_ID || o.id == PRED_LINE_ID))
    }
    mapView.overlays.removeAll(stale)
    // With no points the old overlays are still cleared and the map is repainted.
    if (points.isEmpty()) { mapView.invalidate(); return }

    // Added first so the walked path, markers and estimate, added later, are drawn above it,
    // because osmdroid draws overlays in list order.
    val full = Polyline().apply {
        id = FULL_PATH_ID
        outlinePaint.color = FULL_PATH_COLOR
        outlinePaint.strokeWidth = 3f
        setPoints(points.map { GeoPoint(it.lat, it.lng) })
    }
    mapView.overlays.add(full)

    val walked = WalkReplay.pathUpTo(points, playhead)
    // A single point can't form a line segment, so the walked path only appears from two points
    // on.
    if (walked.size >= 2) {
        mapView.overlays.add(Polyline().apply {
            id = WALKED_PATH_ID
            outlinePaint.color = WALKED_PATH_COLOR
            outlinePaint.strokeWidth = 6f
            setPoints(walked.map { GeoPoint(it.lat, it.lng) })
        })
    }

    // Clamped so a playhead past the end still picks a valid point.
    val point = points[WalkReplay.clampIndex(playhead, points.size)]
    val playheadColor = when {
        point.corrected -> CORRECTED_COLOR
        point.heldOut -> HELD_OUT_COLOR
        else -> TRAINING_COLOR
    }
    mapView.overlays.add(
        Marker(mapView).apply {
            id = REPLAY_MARKER_ID
            position = GeoPoint(point.lat, point.lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = point.ts
            // Diameter 30, slightly larger than the 26 estimate dot so the real position stands
            // out.
            icon = makeDotDrawable(mapView, playheadColor, 30)
        },
    )

    // Model estimate layer: dot + error line back to the real point.
    if (point.predictedLat != null && point.predictedLng != null) {
        val predicted = GeoPoint(point.predictedLat, point.predictedLng)
        mapView.overlays.add(Polyline().apply {
            id = PRED_LINE_ID
            outlinePaint.color = PRED_LINE_COLOR
            outlinePaint.strokeWidth = 3f
            setPoints(listOf(GeoPoint(point.lat, point.lng), predicted))
        })
        mapView.overlays.add(
            Marker(mapView).apply {
                id = PRED_MARKER_ID
                position = predicted
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                title = "Model estimate · off by ${"%.1f".format(point.errorM ?: 0.0)} m"
                icon = makeDotDrawable(mapView, PRED_DOT_COLOR, 26)
            },
        )
    }
    // Each redraw pans to the current point, so the camera follows playback and seeks.
    mapView.controller.animateTo(GeoPoint(point.lat, point.lng))
    mapView.invalidate()
}

/**
 * These IDs are the tags that refreshReplay's filter uses to find and replace its own overlays.
 */
private const val REPLAY_MARKER_ID = "replay-playhead"
private const val WALKED_PATH_ID = "replay-walked-path"
private const val FULL_PATH_ID = "replay-full-path"
private const val PRED_MARKER_ID = "replay-predicted"
private const val PRED_LINE_ID = "replay-error-line"

/**
 * Converted to ARGB ints because osmdroid paints and makeDotDrawable take Int colours here.
 */
private val TRAINING_COLOR = Color(0xFF7C9CFF).toArgb()      // indigo
private val HELD_OUT_COLOR = Color(0xFFE6785A).toArgb()      // warm
private val CORRECTED_COLOR = Color(0xFF34C759).toArgb()     // green — user-corrected
/**
 * Same hue as the training colour with a low alpha, so the full route stays faint under the walked
 * path.
 */
private val FULL_PATH_COLOR = Color(0x5A7C9CFF).toArgb()
/**
 * The high alpha byte makes the walked path nearly opaque against the translucent full path.
 */
private val WALKED_PATH_COLOR = Color(0xDC7C9CFF).toArgb()

/**
 * Delay before each playback step.
 */
private const val PLAY_TICK_MS = 600L

// Model-estimate accent.
private val PRED_DOT_COLOR = Color(0xFFE6785A).toArgb()
/**
 * Same hue as the estimate dot, partly transparent so the error line reads as secondary.
 */
private val PRED_LINE_COLOR = Color(0xC8E6785A).toArgb()
/**
 * Compose Color form of the estimate accent, used for the estimate text in the controls.
 */
private val PRED_COLOR_COMPOSE = Color(0xFFE6785A)
