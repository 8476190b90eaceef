package com.zentato.poueni.ui.wizard

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.UploadWorker
import com.zentato.poueni.api.WireLocateRequest
import com.zentato.poueni.scanning.ScanMode
import com.zentato.poueni.scanning.ScannerState
import com.zentato.poueni.scanning.WifiScanService

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the calibration wizard.
 *
 * The wizard does NOT write its own scans. It reuses [WifiScanService]'s existing
 * Training pipeline; phases differ in which spot is pinned via
 * [com.zentato.poueni.scanning.ScannerState.setPinnedSpot] and whether rows are
 * flagged held-out. It uploads through [UploadWorker.syncNow] first (so the server
 * has the rows), then computes the held-out error client-side by sending the
 * captured fingerprints to locate and measuring the distance to the held-out GPS
 * truth (see [haversineMetres]).
 */
class CalibrationViewModel(app: Application) : AndroidViewModel(app) {

    private val state = MutableStateFlow(CalibrationUiState())
    val ui: StateFlow<CalibrationUiState> = state.asStateFlow()

    /** [ScannerState.recorded] is cumulative over the service's lifetime; record the
     *  value when validation starts so the validation count starts from zero. */
    private var holdOutBaseline = 0

    /** The indoor spot burst in progress; cancel stops it. */
    private var spotBurst: Job? = null

    init {
        viewModelScope.launch {
            ScannerState.recorded.collect { n ->
                state.update { s ->
                    when (s.step) {
                        CalibrationStep.Training -> s.copy(trainingSamples = n)
                        // Rows recorded before validation started are subtracted out, and the
                        // clamp keeps the count from going negative if the flow value drops below
                        // the baseline.
                        CalibrationStep.Validation -> s.copy(validationSamples = (n - holdOutBaseline).coerceAtLeast(0))
                        else -> s
                    }
                }
            }
        }
    }

    // ── Training ──────────────────────────────────────────────────────────────

    /** Begin training: starts a new session and the Training scan pipeline. */
    fun startTraining() {
        val ctx = getApplication<Application>()
        val id = newSessionId()
        // Clear any leftover hold-out flag before training starts.
        ApiKeyStore(ctx).setHeldOutMode(false)
        ScannerState.clearPinnedHoldOut()
        ScannerState.calibrationSessionId = id
        WifiScanService.start(ctx, ScanMode.Training)
        state.update { CalibrationUiState(step = CalibrationStep.Training, sessionId = id) }
    }

    // ── Indoor capture (choreographed in-person) ─────────────────────────────
    // The user walks to roughly each floor-plan spot and taps it. At each spot the
    // app records a training burst pinned to the tapped position, then a held-out
    // burst (a short test whose distance-from-spot error is the accuracy metric).
    // All rows share one session.

    /** Begin indoor capture. Capture starts unpinned; each spot tap locks its position. */
    fun startIndoor() {
        val ctx = getApplication<Application>()
        val id = newSessionId()
        ScannerState.clearPinnedHoldOut()
        ScannerState.calibrationSessionId = id
        WifiScanService.start(ctx, ScanMode.Training)
        state.update { CalibrationUiState(step = CalibrationStep.IndoorPlacing, sessionId = id) }
    }

    /**
     * Record one spot: a training burst at the tapped position, then a held-out
     * test burst the model must predict around it. Runs the two phases back-to-back,
     * then returns to [CalibrationStep.IndoorPlacing] for the next spot.
     */
    fun onSpotTapped(lat: Double, lng: Double) {
        // Taps outside IndoorPlacing are ignored, so a second tap during a running burst cannot
        // start overlapping phases on the same pin.
        if (state.value.step != CalibrationStep.IndoorPlacing) return
        spotBurst = viewModelScope.launch {
            // Reinforce this spot's fingerprint.
            recordPhase(lat, lng, false, "training", INDOOR_TRAIN_SEC)
            // Hold out a short test burst the model must predict around this spot.
            recordPhase(lat, lng, true, "test", INDOOR_TEST_SEC)
            // Unpinning after the test burst keeps rows from landing on this spot, flagged
            // held-out, while the user walks to the next one.
            ScannerState.clearPinnedHoldOut()
            state.update { it.copy(step = CalibrationStep.IndoorPlacing, spotsDone = it.spotsDone + 1, countdownSec = 0) }
        }
    }

    /** Lock one phase at the spot for [seconds], driving the live countdown. */
    private suspend fun recordPhase(lat: Double, lng: Double, heldOut: Boolean, phase: String, seconds: Int) {
        // The pin carries the held-out flag, so every row the service records during this phase is
        // tagged with this spot and flag.
        ScannerState.setPinnedSpot(lat, lng, heldOut)
        state.update { it.copy(step = CalibrationStep.IndoorRecording, phase = phase) }
        var remaining = seconds
        // The countdown shows seconds to go, e.g. 12 down to 1; it sets countdownSec to 0 only in
        // the caller after both phases.
        while (remaining > 0) {
            state.update { it.copy(countdownSec = remaining) }
            delay(ONE_SECOND_MS)
            remaining--
        }
    }

    // ── Validation ────────────────────────────────────────────────────────────

    /** Switch to validation: subsequent rows are flagged held-out. */
    fun startValidation() {
        ApiKeyStore(getApplication<Application>()).setHeldOutMode(true)
        // Taken after held-out mode is switched on, so validationSamples counts from zero for this
        // pass.
        holdOutBaseline = ScannerState.recorded.value
        state.update { it.copy(step = CalibrationStep.Validation, validationSamples = 0) }
    }

    // ── Finish → upload → compute ─────────────────────────────────────────────

    /** Stop scanning, upload buffered rows, then compute held-out results. */
    fun finishAndCompute() {
        val ctx = getApplication<Application>()
        // Without a session there is nothing to score, so the scan service keeps running and the
        // step is unchanged.
        val sessionId = state.value.sessionId ?: return
        WifiScanService.stop(ctx)
        // Cleared before the upload so later scans outside the wizard are not flagged held-out.
        ApiKeyStore(ctx).setHeldOutMode(false)
        state.update { it.copy(step = CalibrationStep.Uploading) }

        viewModelScope.launch {
            // Give the service a moment to flush its drain loop, then force a sync
            // so the server definitely has every buffered row before we locate.
            delay(BUFFER_DRAIN_MS)
            // A thrown exception and a non-ok result both end in the Error step; the server's
            // detail text is shown when there is one.
            val sync = runCatching { UploadWorker.syncNow(ctx) }.getOrNull()
            if (sync == null || !sync.ok) {
                state.update {
                    it.copy(step = CalibrationStep.Error, errorMessage = sync?.detail ?: "Upload failed — check your connection.")
                }
                return@launch
            }
            // Scoring runs only after a successful sync, because locate and heldOutRows read what
            // the server holds.
            computeResults(sessionId, sync.rowsUploaded)
        }
    }

    /** Pull this session's held-out rows from the server and score each via locate. */
    private suspend fun computeResults(sessionId: String, uploadedRows: Int) {
        val api = ApiClientFactory.build(ApiKeyStore(getApplication<Application>()))
        if (api == null) {
            state.update { it.copy(step = CalibrationStep.Error, errorMessage = "Missing API key — set it in Settings.") }
            return
        }

        // A failed request, a null body and an empty list are all treated as "no held-out rows".
        val heldOut = runCatching { api.heldOutRows(sessionId).body()?.items }.getOrNull().orEmpty()
        // With no rows, the step is still Results with an empty summary, plus a message asking for
        // a longer validation pass.
        if (heldOut.isEmpty()) {
            state.update {
                it.copy(
                    step = CalibrationStep.Results,
                    rowsUploaded = uploadedRows,
                    summary = summarize(emptyList()),
                    errorMessage = "No hold-out points landed for this session — try a longer validation pass.",
                )
            }
            return
        }

        // Rows whose locate call throws or returns any status other than success or 404 are
        // dropped, so the summary covers scored rows and rows with no neighbours only.
        val outcomes = heldOut.mapNotNull { row ->
            runCatching {
                val resp = api.locate(WireLocateRequest(scan = row.scan))
                val loc = resp.body()
                when {
                    // The error is the great-circle distance in metres from the predicted point to
                    // the row's recorded GPS truth.
                    resp.isSuccessful && loc != null -> LocateOutcome.Error(
                        haversineMetres(loc.lat, loc.lng, row.gpsLat, row.gpsLng),
                    )
                    // A 404 is counted as a row the server could not match to any neighbour, not
                    // as a failure.
                    resp.code() == HTTP_NOT_FOUND -> LocateOutcome.NoNeighbours
                    else -> null
                }
            }.getOrElse {
                Log.w(TAG, "locate failed for held-out ${row.id}: ${it.message}")
                null
            }
        }

        state.update {
            it.copy(
                step = CalibrationStep.Results,
                rowsUploaded = uploadedRows,
                summary = summarize(outcomes),
            )
        }
    }

    /** Abandon the wizard. Resets flags and stops any in-progress scan service. */
    fun cancel() {
        // A running spot burst would otherwise re-pin its spot and bring back an indoor step.
        spotBurst?.cancel()
        ScannerState.clearPinnedHoldOut()
        WifiScanService.stop(getApplication<Application>())
        ApiKeyStore(getApplication<Application>()).setHeldOutMode(false)
        // Setting the value directly replaces the whole state, including the session id, so a
        // later finishAndCompute returns early.
        state.value = CalibrationUiState()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * A short session id: "cal-", the current time in base 36, and the first
     * [SHORT_ID_LEN] chars of a random UUID.
     */
    private fun newSessionId(): String {
        val ts = System.currentTimeMillis().toString(RADIX_36)
        // The first 6 characters of a UUID string are hex digits, e.g. "cal-" plus a base-36
        // timestamp plus "-3f9a1c".
        val tail = UUID.randomUUID().toString().take(SHORT_ID_LEN)
        return "cal-$ts-$tail"
    }

    companion object {
        private const val BUFFER_DRAIN_MS = 1500L
        private const val HTTP_NOT_FOUND = 404
        private const val INDOOR_TEST_SEC = 6
        private const val INDOOR_TRAIN_SEC = 12
        private const val ONE_SECOND_MS = 1000L
        private const val RADIX_36 = 36
        private const val SHORT_ID_LEN = 6
        private const val TAG = "CalibrationVM"
    }
}
