package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentato.poueni.api.ApiKeyStore

/**
 * Save the key, probe the server, then reflect the result in the UI and show
 * a snackbar so the user knows whether it worked.
 */
internal suspend fun saveKeyAndCheck(
    store: ApiKeyStore,
    snackbar: SnackbarHostState,
    apiKey: MutableState<String>,
    baseUrl: MutableState<String>,
    savingKey: MutableState<Boolean>,
    connection: MutableState<ConnectionState>,
) {
    val msg = verifyAndSaveKey(store, apiKey.value, baseUrl.value)
    // Clear the saving flag before probing so the button is re-enabled even while the probe runs.
    savingKey.value = false
    // The probe runs after the save, so it checks the key just stored.
    connection.value = probeConnection(store)
    // Shown last because it suspends until dismissed.
    snackbar.showSnackbar(msg)
}
