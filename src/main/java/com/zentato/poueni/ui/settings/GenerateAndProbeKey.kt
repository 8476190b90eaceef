/*
 * Generates a new key, probes the connection with the store, then reports the result in a
 * snackbar.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentato.poueni.api.ApiKeyStore

internal suspend fun generateAndProbeKey(
    store: ApiKeyStore,
    snackbar: SnackbarHostState,
    apiKey: MutableState<String>,
    connection: MutableState<ConnectionState>,
    keyActionBusy: MutableState<Boolean>,
) {
    val result = generateNewKey(store)
    if (result is ApiKeyActionResult.Ok) {
        // Only an Ok result carrying a non-null key replaces the shown key.
        result.newKey?.let { apiKey.value = it }
    }
    connection.value = probeConnection(store)
    keyActionBusy.value = false
    snackbar.showSnackbar(actionMessage(result))
}
