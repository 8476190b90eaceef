/*
 * Feeds the Home screen by merging scanner state from ScannerState with the DAO's pending and
 * uploaded counts into StateFlows, and by asking the server for contribution totals. The combined
 * flows run in viewModelScope and keep their upstream alive for five seconds after the last
 * collector leaves. The server summary is a separate flow that moves through Loading to NoKey,
 * Ready or Error on each refresh, the first one started at construction.
 */
package com.zentato.poueni.ui.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.local.db.LocalContributionDao
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.scanning.ScanMode
import com.zentato.poueni.scanning.ScannerState
import com.zentato.poueni.scanning.WifiScanService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: LocalContributionDao = PoueniDatabase.get(application).localContributionDao()

    /**
     * combine emits only after all five sources have emitted once; until then collectors see the
     * default HomeUiState(), and gpsAccuracyM stays null while there is no fix.
     */
    val state: StateFlow<HomeUiState> = combine(
        ScannerState.isRunning,
        ScannerState.mode,
        dao.observePending(),
        dao.observeUploaded(),
        ScannerState.currentGps,
    ) { running, mode, pending, uploaded, gps ->
        HomeUiState(
            isRunning = running,
            mode = mode,
            pendingCount = pending,
            uploadedCount = uploaded,
            gpsAccuracyM = gps?.accuracyM,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), HomeUiState())

    /** Per-session counters: how many we successfully saved vs dropped due to null GPS. */
    val session: StateFlow<SessionStats> = combine(
        ScannerState.recorded,
        ScannerState.droppedNoGps,
    ) { recorded, dropped -> SessionStats(recorded, dropped) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), SessionStats())

    /** Most recent Wi-Fi count reported by the scanner. */
    val wifiCount: StateFlow<Int> = ScannerState.lastWifiCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), ScannerState.lastWifiCount.value)

    /** Live summary of what the server holds. Refreshed via [refreshServerSummary]. */
    private val _serverSummary = MutableStateFlow<ServerSummary>(ServerSummary.Loading)
    val serverSummary: StateFlow<ServerSummary> = _serverSummary.asStateFlow()

    init {
        refreshServerSummary()
    }

    fun refreshServerSummary() {
        // Set before launching, so the screen shows Loading at once on every refresh, not only the
        // first.
        _serverSummary.value = ServerSummary.Loading
        viewModelScope.launch {
            // A null client means no key is stored; return@launch ends only this coroutine.
            val api = ApiClientFactory.build(ApiKeyStore(getApplication()))
                ?: run {
                    _serverSummary.value = ServerSummary.NoKey
                    return@launch
                }
            // Any exception thrown by either call becomes Error, while a missing body counts as
            // zero rather than failing.
            _serverSummary.value = runCatching {
                // limit = 1 keeps the response small since only total is read; for example, total
                // 40 with heldOut 0 gives Ready whose readyToEvaluate is false.
                val total = api.listContributions(limit = 1).body()?.total ?: 0
                val heldOut = api.heldOutCount(1).body()?.total ?: 0
                ServerSummary.Ready(totalContributions = total, heldOutCount = heldOut)
            }.getOrElse {
                Log.w(TAG, "server summary error: ${it.javaClass.simpleName} ${it.message}")
                ServerSummary.Error
            }
        }
    }

    fun start(mode: ScanMode = ScanMode.Training) = WifiScanService.start(getApplication(), mode)

    fun stop() = WifiScanService.stop(getApplication())

    companion object {
        private const val STOP_TIMEOUT_MS = 5_000L
        private const val TAG = "HomeViewModel"
    }
}
