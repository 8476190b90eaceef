package com.zentato.poueni.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zentato.poueni.ui.privacy.BulletList

/**
 * Read-only guide to a war-walk with this app, step by step. The steps name the buttons and
 * settings as they read on Home, the map and Settings, so keep them in step with those labels.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WarWalkGuideScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("War-walk guide") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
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
                Text(
                    "How to war-walk",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "A war-walk records the Wi-Fi access points and cell towers around you together " +
                        "with your GPS position, so the server can learn where each signal pattern occurs.",
                )

                Text("1. Before you go", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                BulletList(
                    listOf(
                        "Open Settings, paste your API key and tap \"Save & test key\".",
                        "Grant the permissions Home asks for (\"Fix now\"): precise location, location all the time, nearby Wi-Fi devices and notifications. Phone state is optional and adds cell towers.",
                    ),
                )

                Text("2. Walk", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                BulletList(
                    listOf(
                        "Tap \"Start scanning\" on Home. A notification shows while the scanner runs, also with the screen off.",
                        "Stay where GPS has a fix: Home shows its accuracy. Scans taken without a fix are dropped and counted.",
                        "Walk at a steady pace along each street or corridor; Home counts the access points in the last scan and the scans recorded.",
                        "Tap \"Stop scanning\" when you are done.",
                    ),
                )

                Text("3. Hold-out scans", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                BulletList(
                    listOf(
                        "Hold-out scans are kept out of training and used to measure accuracy.",
                        "Turn on \"Hold-out mode\" in Settings to tag a whole walk as hold-out.",
                        "Or, while scanning, open the map, tap \"Pin a hold-out spot\" and tap where you stand: scans are stored at that spot until you clear the pin.",
                    ),
                )

                Text("4. Submit", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                BulletList(
                    listOf(
                        "Tap \"Submit\" on Home to upload the pending scans, or turn on auto-sync in Settings.",
                        "\"Export buffer\" saves every scan on the phone as a CSV file.",
                    ),
                )

                Text("5. Calibrate", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                BulletList(
                    listOf(
                        "\"Calibrate\" guides an outdoor walk (training, then validation) or indoor spots with timed scans, uploads them and scores the held-out points.",
                        "\"Replay\" plays back your walk with the model's estimates.",
                    ),
                )
            }
        },
    )
}
