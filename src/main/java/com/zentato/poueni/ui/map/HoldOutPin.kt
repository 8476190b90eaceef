package com.zentato.poueni.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zentato.poueni.scanning.PinnedHoldOut

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * HoldOutPinControls — card for the hold-out pin.
 *
 * Shows one of three states: an active pin (banner with the recorded scan count,
 * the pinned coordinate and a clear button), placing mode (instructions plus a
 * cancel button), or idle (a button to start placing, enabled only while
 * scanning is running).
 */
@Composable
fun HoldOutPinControls(
    isRunning: Boolean,
    placing: Boolean,
    pin: PinnedHoldOut?,
    pinnedRecorded: Int,
    onStartPlacing: () -> Unit,
    onCancelPlacing: () -> Unit,
    onClearPin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth().padding(12.dp),
        // When a pin is active the card switches to a dark green fill so the
        // pinned state is obvious at a glance.
        colors = CardDefaults.cardColors(
            containerColor = if (pin != null) PIN_BANNER_ACTIVE
                             else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Order decides the state: an active pin wins over placing mode, so the placing card
            // only shows when no pin exists.
            when {
                pin != null -> {
                    Text("📍 Hold-out pin active", style = MaterialTheme.typography.titleSmall)
                    // Singular only for exactly one, so zero reads "0 scans".
                    val scanWord = if (pinnedRecorded == 1) "scan" else "scans"
                    // Five decimals keep roughly metre-level precision, e.g. 35.1234567 shows as
                    // 35.12346. The format uses the default locale, so some locales print decimal
                    // commas.
                    Text(
                        "$pinnedRecorded $scanWord recorded here · ${"%.5f, %.5f".format(pin.lat, pin.lng)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Stand at this spot. Scans upload as hold-out (GPS isn't needed). Move to the next spot, then re-pin.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(
                        onClick = onClearPin,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Clear pin — back to your GPS")
                    }
                }
                // Placing mode: instructions plus a cancel button.
                placing -> {
                    Text("Drop a hold-out pin", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Tap the map where you're standing. The scans you record there are " +
                        "labelled with that exact spot — no GPS fix required.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(onClick = onCancelPlacing, modifier = Modifier.fillMaxWidth()) {
                        Text("Cancel")
                    }
                }
                else -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Pinning is only enabled while scanning is running.
                        Button(
                            onClick = onStartPlacing,
                            enabled = isRunning,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The label explains why the button is disabled instead of leaving a
                            // greyed button unexplained.
                            Text(if (isRunning) "Pin a hold-out spot" else "Start scanning to pin a spot")
                        }
                    }
                }
            }
        }
    }
}

/** Banner fill while a hold-out pin is active. */
private val PIN_BANNER_ACTIVE = Color(0xFF1E3A2F)

/** Filled green dot marking the pinned hold-out position. */
private const val HOLD_OUT_PIN_COLOR = 0xFF34C759.toInt()

/** Stable Marker id so just the pin marker can be removed or replaced
 *  when it's moved or cleared. */
private const val HOLD_OUT_PIN_ID = "hold-out-pin"

/**
 * refreshHoldOutPin — place (or move) the single hold-out pin marker, or remove
 * it when the pin is cleared. Invalidates so the map redraws it.
 */
fun refreshHoldOutPin(mapView: MapView, pin: PinnedHoldOut?) {
    // Every marker carrying the hold-out id is removed first, so repeated calls leave at most one
    // pin on the map, and a null pin simply clears it. The matches are collected into a list
    // before removal, so the overlay list is not modified while being iterated.
    mapView.overlays.filterIsInstance<Marker>()
        .filter { it.id == HOLD_OUT_PIN_ID }
        .also { mapView.overlays.removeAll(it) }
    if (pin != null) {
        mapView.overlays.add(Marker(mapView).apply {
            id = HOLD_OUT_PIN_ID
            position = GeoPoint(pin.lat, pin.lng)
            // Anchor at the centre of the drawable, where the dot is drawn.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = "Hold-out pin (you are here)"
            // A 34 px dot, larger than the 18 px default, so the pin stands out from ordinary map
            // dots.
            icon = makeDotDrawable(mapView, HOLD_OUT_PIN_COLOR, 34)
        })
    }
    // Overlay list changes alone do not repaint the map, so without this the old pin could stay
    // visible until the next redraw.
    mapView.invalidate()
}
