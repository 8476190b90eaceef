package com.zentato.poueni.ui.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Calibration wizard. Renders [CalibrationViewModel.ui] by its [CalibrationStep]: the choice of
 * outdoor or indoor capture, the training and validation counts, the indoor spot map, the upload
 * progress, the scored results and the error. Back only navigates; Cancel resets the wizard.
 *
 * TopAppBar is still experimental in Material 3, so the opt-in is required to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalibrationScreen(
    onBack: () -> Unit,
    onOpenReplay: () -> Unit,
    model: CalibrationViewModel = viewModel(),
) {
    val ui by model.ui.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Calibration") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            when (ui.step) {
                CalibrationStep.Intro -> IntroStep(
                    onOutdoor = model::startTraining,
                    onIndoor = model::startIndoor,
                )
                CalibrationStep.Training -> CaptureStep(
                    title = "Step 1 of 2 — Training",
                    hint = "Walk slowly around the area. These scans teach the model where you are.",
                    count = "Training scans: ${ui.trainingSamples}",
                    action = "Start validation",
                    onAction = model::startValidation,
                    onCancel = model::cancel,
                )
                CalibrationStep.Validation -> CaptureStep(
                    title = "Step 2 of 2 — Validation",
                    hint = "Walk the area again. These scans are held out and used to score the model.",
                    count = "Validation scans: ${ui.validationSamples}",
                    action = "Finish",
                    onAction = model::finishAndCompute,
                    onCancel = model::cancel,
                )
                // Both indoor steps share the map: it shows the tap prompt or the countdown.
                CalibrationStep.IndoorPlacing, CalibrationStep.IndoorRecording -> IndoorMapStep(
                    ui,
                    onTap = model::onSpotTapped,
                    onFinish = model::finishAndCompute,
                    onCancel = model::cancel,
                )
                CalibrationStep.Uploading -> UploadingStep()
                CalibrationStep.Results -> ResultsStep(ui, onOpenReplay)
                CalibrationStep.Error -> ErrorStep(ui.errorMessage.orEmpty())
            }
        }
    }
}

/** The first step: choose outdoor (GPS truth) or indoor (tapped spots) capture. */
@Composable
private fun IntroStep(onOutdoor: () -> Unit, onIndoor: () -> Unit) {
    StepColumn {
        Text("Check positioning accuracy here", style = MaterialTheme.typography.titleLarge)
        Text(
            "Record training scans, then held-out scans, and see how far the model's fixes land " +
                "from where you really were.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(onClick = onOutdoor, modifier = Modifier.fillMaxWidth()) { Text("Outdoor (GPS)") }
        OutlinedButton(onClick = onIndoor, modifier = Modifier.fillMaxWidth()) { Text("Indoor (tap spots)") }
    }
}

/** A scanning step: its count of recorded scans, the button to go on, and Cancel. */
@Composable
private fun CaptureStep(
    title: String,
    hint: String,
    count: String,
    action: String,
    onAction: () -> Unit,
    onCancel: () -> Unit,
) {
    StepColumn {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(hint, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(count, style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(action) }
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}

/** Upload and scoring in progress. */
@Composable
private fun UploadingStep() {
    StepColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text("Uploading scans and scoring held-out points…", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The scored run. Distances and the share within the gate use the default locale's format, as
 * the map screen does.
 */
@Composable
private fun ResultsStep(ui: CalibrationUiState, onOpenReplay: () -> Unit) {
    StepColumn {
        Text("Results", style = MaterialTheme.typography.titleLarge)
        ui.summary?.let { r ->
            Text(
                if (r.passesGate) "Pass — median error under %.0f m".format(r.gateMetres)
                else "Fail — median error not under %.0f m".format(r.gateMetres),
                style = MaterialTheme.typography.titleMedium,
                color = if (r.passesGate) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
            Text("Located: ${r.located} of ${r.total}")
            Text("No neighbours: ${r.noNeighbours}")
            Text("Median error: %.1f m".format(r.medianM))
            Text("90th percentile: %.1f m".format(r.p90M))
            Text("Within %.0f m: %d%%".format(r.gateMetres, r.withinGatePct))
        }
        Text("Rows uploaded: ${ui.rowsUploaded}")
        ui.errorMessage?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Button(onClick = onOpenReplay, modifier = Modifier.fillMaxWidth()) { Text("Open replay") }
    }
}

/** The run failed; the message says why. */
@Composable
private fun ErrorStep(message: String) {
    StepColumn {
        Text("Calibration failed", style = MaterialTheme.typography.titleLarge)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
    }
}

/** Scrollable padded column shared by the non-map steps. */
@Composable
private fun StepColumn(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = horizontalAlignment,
    ) { content() }
}
