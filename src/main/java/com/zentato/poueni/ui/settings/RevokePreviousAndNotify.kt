/*
 * Revokes the previous key and reports the result, leaving the shown key and connection untouched.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentato.poueni.api.ApiKeyStore

internal suspend fun revokePreviousAndNotify(
    store: ApiKeyStore,
    snackbar: SnackbarHostState,
    keyActionBusy: MutableState<Boolean>,
) {
    val result = revokePreviousKey(store)
    // showSnackbar suspends until dismissed, so the flag is released without waiting for it.
    keyActionBusy.value = false
    snackbar.showSnackbar(actionMessage(result))
}
