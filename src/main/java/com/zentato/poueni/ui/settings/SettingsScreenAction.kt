package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import com.zentato.poueni.api.ApiKeyStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SettingsScreenAction(
    private val store: ApiKeyStore,
    private val scope: CoroutineScope,
    private val state: MutableState<ConnectionState>,
    private val snackbar: SnackbarHostState,
    private val activity: FragmentActivity
) {

    /**
     * Inference mode skips biometrics; every other action must pass biometric authentication
     * before anything refreshes or probes.
     */
    operator fun invoke() {
        if (store.settingsAction == SettingsAction.INFERENCE) {
            scope.launch { store.refreshInferenceEnabled(); state.value = probeConnection(store); showInferenceSnackbar(snackbar, store.inferenceEnabled) }
        } else {
            launchBiometric("Authenticate to change settings", activity) {
                // Same steps as the inference branch, run only after authentication succeeds; the
                // refresh comes first so the snackbar reports the updated flag.
                scope.launch { store.refreshInferenceEnabled(); state.value = probeConnection(store); showInferenceSnackbar(snackbar, store.inferenceEnabled) }
            }
        }
    }
}
