/*
 * Renders a static, scrollable privacy disclosure: a top app bar whose back arrow calls the
 * caller's onBack, then headed sections of prose and bullet lists, and a selectable monospace
 * block showing SAMPLE_PAYLOAD. PrivacyScreen holds no state beyond the remembered scroll
 * position. Every bulleted section goes through BulletList, so a change to bullet styling or
 * spacing there changes all three lists at once.
 */
package com.zentato.poueni.ui.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Raw triple-quoted string, so its quotes need no escaping and its line breaks and indentation are
 * kept exactly as written, which is what gives the displayed JSON its layout. It is only shown as
 * text and never parsed, so nothing checks that it stays valid JSON.
 */
private const val SAMPLE_PAYLOAD = """{
  "device_id": "<per-install UUID>",
  "contributions": [
    {
      "ts": "2026-05-27T14:32:11.412Z",
      "scan": {
        "ts": "2026-05-27T14:32:11.412Z",
        "wifi": [
          {
            "bssid": "aa:bb:cc:dd:ee:ff",
            "rssi": -52,
            "ssid_hash": "9f86d0818...",
            "channel": 6,
            "freq_mhz": 2437
          }
        ],
        "cell": [
          { "mcc": 280, "mnc": 1, "lac": 12345, "cid": 67890, "rsrp": -98, "radio": "lte" }
        ]
      },
      "gps": { "lat": 35.18, "lng": 33.38, "accuracy_m": 4.2, "source": "fused" }
    }
  ]
}"""

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // Scaffold passes the top bar's height in through padding. The Column applies that first so
    // content starts below the bar, then makes itself scrollable, and only then adds the 16 dp
    // inset. This puts the inset inside the scrolling area, so it scrolls with the text rather
    // than forming a fixed margin around it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privacy & data use") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Same icon and description as BackIconButton in the map package; the
                        // description is what accessibility services read out.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        content = { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only the page heading uses titleLarge, and the section headings below use
                // titleMedium. The explicit fontWeight overrides whatever weight the typography
                // style carries.
                Text(
                    "What this app does",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The Column's spacedBy(12.dp) puts the same gap between every heading, paragraph,
                // list and code block.
                Text(
                    "Poueni observes WiFi access points and cellular towers near you, pairs them with your GPS position, and uploads those observations to the Poueni server, which uses them to continuously improve positioning for everyone using the app.",
                )

                Text("Data we collect", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Each string becomes one bullet line, and list order is display order, so
                // reordering entries here reorders what the user reads.
                BulletList(
                    listOf(
                        "Nearby WiFi access points: BSSID, RSSI, hashed SSID, channel, frequency.",
                        "Nearby cellular towers: MCC/MNC, LAC, CID, RSRP, radio type.",
                        "Your GPS position at the time of the scan (latitude, longitude, accuracy).",
                        "An anonymous per-install UUID so submissions can be grouped without identifying you.",
                    ),
                )

                Text("Data we do not collect", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                BulletList(
                    listOf(
                        "No readable SSIDs — we upload a one-way hash (SHA-256, truncated).",
                        "No personal identifiers (no name, email, phone number, advertising ID).",
                        "No background or continuous location planned for v1; scans run while the app is in use.",
                    ),
                )

                Text(
                    "Sample payload (DRY-RUN ONLY)",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The upload behaviour and destination are described only as prose. Nothing on
                // this screen reads a mode flag, so this wording has to be kept in step with the
                // upload code by hand.
                Text(
                    "While the app is in dry-run mode the upload step writes this JSON to logcat (tag 'PoueniUpload') instead of POSTing to https://positioning.example. The server schema is still being finalised, so this is a draft.",
                )
                // SelectionContainer lets the user long-press and copy the sample JSON. It wraps
                // the whole Surface, so selection covers the entire text block.
                SelectionContainer {
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Monospace keeps the payload's nested indentation aligned. Text still
                        // soft-wraps lines wider than the block, because no horizontal scroll is
                        // applied.
                        Text(
                            SAMPLE_PAYLOAD,
                            modifier = Modifier.padding(12.dp),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Text("Storage & retention", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    "When live upload is enabled, samples will be stored at https://positioning.example for the fingerprint-map service. Retention and deletion policy will be finalised before live mode launches; until then nothing is transmitted.",
                )

                Text("Your control", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Like the rest of the page, these bullets are static strings, and no setting or
                // permission request is wired up from this screen.
                BulletList(
                    listOf(
                        "You can pause background tracking at any time from the map screen.",
                        "Manual upload is a button — nothing is sent without you tapping it.",
                        "Camera (QR) and location permissions are requested only when needed; you can revoke at any time in system settings.",
                    ),
                )
            }
        },
    )
}

/** A plain bulleted column, one line per item. */
@Composable
internal fun BulletList(items: List<String>) {
    // Uses a tighter 4 dp gap than the page's 12 dp so that a list reads as one group. An empty
    // list renders an empty Column with no lines.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A bullet and a space are prepended to every item, so wrapped lines start at the bullet's
        // edge rather than indented after it.
        items.forEach { Text("• $it") }
    }
}
