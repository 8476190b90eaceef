package com.zentato.poueni.ui.map

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireCell
import com.zentato.poueni.api.WireContributionRow
import com.zentato.poueni.api.WireLocateRequest
import com.zentato.poueni.api.WireLocateScan
import com.zentato.poueni.api.WirePatchPositionRequest
import com.zentato.poueni.api.WireWifi
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.local.db.LocalContributionDao
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.location.GpsFix
import com.zentato.poueni.scanning.PinnedHoldOut
import com.zentato.poueni.scanning.ScanFrame
import com.zentato.poueni.scanning.ScannerState
import com.zentato.poueni.scanning.WifiScanService
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Exposes the running scanner's state, the local contributions store,
 * live /locate predictions and the user's server-side contributions
 * to the map screen.
 */
class MapViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: LocalContributionDao = PoueniDatabase.get(application).localContributionDao()

    /**
     * The current ScannerState value seeds each mirror, so the screen does not flash a default
     * before the upstream flow is collected.
     */
    val currentGps: StateFlow<GpsFix?> = ScannerState.currentGps.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = ScannerState.currentGps.value,
    )

    val recent: StateFlow<List<LocalContribution>> =
        dao.observeRecent(RECENT_LIMIT).stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            initialValue = emptyList(),
        )

    val isRunning: StateFlow<Boolean> = ScannerState.isRunning.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = ScannerState.isRunning.value,
    )

    /**
     * Writes go through ScannerState, so this flow reflects pins set from here or elsewhere in the
     * app.
     */
    val pinnedHoldOut: StateFlow<PinnedHoldOut?> = ScannerState.pinnedHoldOut.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = ScannerState.pinnedHoldOut.value,
    )

    val pinnedRecorded = ScannerState.pinnedRecorded.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = ScannerState.pinnedRecorded.value,
    )

    fun setPinnedHoldOut(lat: Double, lng: Double) {
        ScannerState.setPinnedHoldOut(lat, lng)
    }

    fun clearPinnedHoldOut() {
        ScannerState.clearPinnedHoldOut()
    }

    /**
     * Capture FAB: takes one frame right now through the service's own scan step and publishes
     * it, so ContributionBuffer stores it as usual while collection runs.
     */
    suspend fun captureSampleNow() {
        WifiScanService.scanOnce(getApplication<Application>())
    }

    // Live prediction from /locate, polled every LOCATE_INTERVAL_MS while
    // inference mode is on. Null until a result arrives, after a 404, or
    // when inference mode is off.
    private val _currentPrediction = MutableStateFlow<PredictedFix?>(null)
    val currentPrediction: StateFlow<PredictedFix?> = _currentPrediction.asStateFlow()
    // Most recent scan frame we saw — used as input to /locate. Updated
    // by collecting ScannerState.frames in init below.
    private val lastFrame = MutableStateFlow<ScanFrame?>(null)

    // This user's server contributions. [loadServerContributions] is
    // called on startup and after a successful [correctPosition].
    private val _serverContributions = MutableStateFlow<List<WireContributionRow>>(emptyList())
    val serverContributions: StateFlow<List<WireContributionRow>> = _serverContributions.asStateFlow()

    /**
     * Fetch this user's server-side contributions. On any error it logs
     * and returns, leaving the current list intact so a transient network
     * failure does not blank the map.
     *
     * Called once on VM init and again after [correctPosition] saves so
     * the rendered list reflects the server's updated position.
     */
    suspend fun loadServerContributions() {
        val store = ApiKeyStore(getApplication<Application>())
        // Without an API client there is nothing to fetch, and the current list is left unchanged.
        val api = ApiClientFactory.build(store) ?: return
        val response = runCatching {
            api.listContributions(limit = SERVER_LIMIT)
        }.getOrElse { t ->
            Log.w(TAG, "List contributions error: ${t.javaClass.simpleName} ${t.message}")
            return
        }
        if (response.isSuccessful) {
            // A successful response with no body empties the list, unlike an error, which leaves
            // it as it was.
            _serverContributions.value = response.body()?.items ?: emptyList()
        } else {
            Log.w(TAG, "List contributions HTTP ${response.code()}")
        }
    }

    /**
     * Send a corrected position to the server and reload the
     * contributions list on success. [onResult] is called on the main
     * thread with `true` when the server returns a successful response
     * and `false` on an unsuccessful response, a network error or when
     * no API client is available.
     */
    fun correctPosition(id: Long, lat: Double, lng: Double, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val store = ApiKeyStore(getApplication<Application>())
            // No API client means no key is configured; the caller still gets a false result
            // instead of waiting forever.
            val api = ApiClientFactory.build(store) ?: run {
                onResult(false)
                return@launch
            }
            val response = runCatching {
                api.correctPosition(id, WirePatchPositionRequest(lat = lat, lng = lng))
            }.getOrElse { t ->
                Log.w(TAG, "Correct position error: ${t.javaClass.simpleName} ${t.message}")
                onResult(false)
                return@launch
            }
            if (response.isSuccessful) {
                // The list is reloaded before onResult(true), so the caller sees the updated
                // position when the callback runs.
                loadServerContributions()
                onResult(true)
            } else {
                Log.w(TAG, "Correct position HTTP ${response.code()}")
                onResult(false)
            }
        }
    }

    init {
        viewModelScope.launch {
            // Only the newest frame is kept; frames arriving between polls are overwritten and
            // never sent.
            ScannerState.frames.collect { frame -> lastFrame.value = frame }
        }
        // Polling loop: while the VM is alive, every LOCATE_INTERVAL_MS
        // check inference mode and issue /locate if there's a scan frame.
        // A 404 from the server clears the prediction.
        viewModelScope.launch {
            while (isActive) {
                // The delay comes before the first request, so the first /locate call goes out
                // about 15 s after the VM starts, not at once.
                delay(LOCATE_INTERVAL_MS)
                // runCatching would also swallow coroutine cancellation, so CancellationException
                // is rethrown to let the loop stop when the VM is cleared; any other failure only
                // skips this tick.
                runCatching { runPrediction() }
                    .onFailure { t ->
                        if (t is kotlinx.coroutines.CancellationException) throw t
                        Log.w(TAG, "Prediction loop error: ${t.javaClass.simpleName} ${t.message}")
                    }
            }
        }
        // Load this user's server contributions on startup.
        viewModelScope.launch { loadServerContributions() }
    }

    private suspend fun runPrediction() {
        val app = getApplication<Application>()
        val store = ApiKeyStore(app)
        // The mode is read from the key store on every tick, so turning inference off takes effect
        // within one interval and clears a stale prediction.
        if (!store.inferenceMode) {
            _currentPrediction.value = null
            return
        }
        // With no frame yet, the last prediction (or null) is kept untouched; nothing is sent
        // until the scanner has emitted at least once.
        val frame = lastFrame.value ?: return
        val api = ApiClientFactory.build(store) ?: return
        // Build the /locate request from the latest scan frame.
        val scan = WireLocateScan(
            Instant.ofEpochMilli(frame.ts).toString(),
            frame.wifi.map { wifi ->
                WireWifi(
                    wifi.bssid,
                    wifi.rssi,
                    wifi.ssidHash,
                    wifi.channel,
                    wifi.freqMhz,
                )
            },
            frame.cell.map { cell ->
                WireCell(
                    cell.mcc,
                    cell.mnc,
                    cell.lac,
                    cell.cid,
                    cell.rsrp,
                    cell.radio,
                    cell.carrier,
                    cell.serving,
                    cell.timingAdvance,
                    cell.rsrq,
                )
            },
        )
        val response = runCatching { api.locate(WireLocateRequest(scan)) }
            .getOrElse { t ->
                Log.w(TAG, "Locate network error: ${t.javaClass.simpleName} ${t.message}")
                return
            }
        if (!response.isSuccessful) {
            // A 404 means no prediction for this scan, so the old fix is dropped rather than left
            // on the map; other HTTP errors keep the previous prediction.
            if (response.code() == 404) {
                _currentPrediction.value = null
            } else {
                Log.w(TAG, "Locate HTTP ${response.code()}")
            }
            return
        }
        val body = response.body() ?: return
        // ts is the frame's timestamp, not the response time, so the UI can tell how old
        // the scan behind the fix is.
        _currentPrediction.value = PredictedFix(
            lat = body.lat,
            lng = body.lng,
            accuracyM = body.accuracyM,
            matchedNeighbours = body.matchedNeighbours,
            ts = frame.ts,
        )
    }

    companion object {
        private const val TAG = "MapViewModel"
        /**
         * One /locate request per 15 000 ms, about four per minute while inference mode is on.
         */
        private const val LOCATE_INTERVAL_MS = 15_000L

        // Max rows fetched from the server on load.
        private const val SERVER_LIMIT = 500

        // Max local contributions observed for the map.
        private const val RECENT_LIMIT = 200

        // Keep-alive for stateIn after the last subscriber leaves.
        private const val STOP_TIMEOUT_MS = 5_000L
    }
}
