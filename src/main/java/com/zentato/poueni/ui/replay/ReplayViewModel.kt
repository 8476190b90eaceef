package com.zentato.poueni.ui.replay

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the signed-in user's own captured points off main. A hiccup shows an [ReplayUiState.Error],
 * never a crash.
 *
 * [load] fetches the user's own captured points, real points only.
 * [loadWithEstimates] fetches the points together with the model's estimates.
 */
internal class ReplayViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts at Loading, so observers see a spinner before the first fetch ends.
     */
    private val _state = MutableStateFlow<ReplayUiState>(ReplayUiState.Loading)
    val state: StateFlow<ReplayUiState> = _state.asStateFlow()

    /** The fetch in flight; a newer load cancels it, so only the latest request sets the state. */
    private var fetch: Job? = null

    /**
     * Real points load as soon as the model is created; estimates are fetched only on request.
     */
    init {
        load()
    }

    fun load() {
        // Set before launching so the old Ready or Error state is cleared while the fetch runs.
        _state.value = ReplayUiState.Loading
        fetch?.cancel()
        fetch = viewModelScope.launch {
            // A null client means no API key is stored, which gets its own message instead of a
            // network error.
            val api = ApiClientFactory.build(ApiKeyStore(getApplication()))
            if (api == null) {
                _state.value = ReplayUiState.Error("Add an API key in Settings first.")
                return@launch
            }

            // runCatching turns a thrown network or parse error into the error state instead of a
            // crash.
            val response = runCatching { api.listContributions(limit = REPLAY_LIMIT) }
                .getOrElse { e ->
                    if (e is CancellationException) throw e // a newer load took over
                    Log.w(TAG, "Replay list error: ${e.javaClass.simpleName} ${e.message}")
                    _state.value = ReplayUiState.Error(
                        "Couldn't load your walk. Check your connection.",
                    )
                    return@launch
                }

            // A non-2xx reply is a failure too, but it is reported by code rather than as a
            // connection problem.
            if (!response.isSuccessful) {
                Log.w(TAG, "Replay list HTTP ${response.code()}")
                _state.value = ReplayUiState.Error(
                    "Server returned ${response.code()}.",
                )
                return@launch
            }

            // A missing body or item list becomes an empty Ready, not an error.
            val items = response.body()?.items.orEmpty()
            _state.value = ReplayUiState.Ready(items.map(ReplayPoint::from))
        }
    }

    /** Off main: fetches the user's real points together with the model's
     *  estimates for them. Failures end in an error state. */
    fun loadWithEstimates() {
        _state.value = ReplayUiState.Loading
        fetch?.cancel()
        fetch = viewModelScope.launch {
            val api = ApiClientFactory.build(ApiKeyStore(getApplication()))
            if (api == null) {
                _state.value = ReplayUiState.Error("Add an API key in Settings first.")
                return@launch
            }

            // Both loads write to the same state; starting one cancels the other, so the latest
            // request decides what is shown.
            val response = runCatching { api.replayEval(limit = EVAL_LIMIT) }
                .getOrElse { e ->
                    if (e is CancellationException) throw e // a newer load took over
                    Log.w(TAG, "Replay-eval error: ${e.javaClass.simpleName} ${e.message}")
                    _state.value = ReplayUiState.Error(
                        "Couldn't compute estimates. Check your connection.",
                    )
                    return@launch
                }

            if (!response.isSuccessful) {
                Log.w(TAG, "Replay-eval HTTP ${response.code()}")
                _state.value = ReplayUiState.Error(
                    "Server returned ${response.code()}.",
                )
                return@launch
            }

            // fromEval sets corrected to false, since eval rows carry no correction label.
            val items = response.body()?.items.orEmpty()
            _state.value = ReplayUiState.Ready(items.map(ReplayPoint::fromEval))
        }
    }

    companion object {
        private const val TAG = "ReplayViewModel"

        /** How many recent points to load. */
        private const val REPLAY_LIMIT = 1000

        /** How many real points to bring back for an estimate pass. */
        private const val EVAL_LIMIT = 300
    }
}
