/*
 * Revokes the current key and reports the outcome in a snackbar.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentato.poueni.api.ApiKeyStore

internal suspend fun revokeCurrentAndNotify(
    store: ApiKeyStore,
    snackbar: SnackbarHostState,
    apiKey: MutableState<String>,
    connection: MutableState<ConnectionState>,
    keyActionBusy: MutableState<Boolean>,
) {
    val result = revokeCurrentKey(store)
    // The key field and connection state are reset whatever the result; only the message differs.
    apiKey.value = ""
    connection.value = ConnectionState.NoKey
    keyActionBusy.value = false
    snackbar.showSnackbar(actionMessage(result))
}
