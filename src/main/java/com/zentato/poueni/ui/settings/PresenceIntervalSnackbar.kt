/*
 * Reads presenceIntervalSeconds from the store when called, so the message shows the new interval
 * only if it was saved before this runs; for example, a stored 30 shows "Update interval set to
 * 30s".
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

import com.zentato.poueni.api.ApiKeyStore

suspend fun showPresenceIntervalSnackbar(snackbar: SnackbarHostState, store: ApiKeyStore) {
    snackbar.showSnackbar(
        "Update interval set to ${store.presenceIntervalSeconds}s"
    )
}
