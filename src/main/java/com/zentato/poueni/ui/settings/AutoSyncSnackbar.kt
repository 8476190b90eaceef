/*
 * Announces the new auto-sync value in a snackbar and suspends until it is dismissed; the off
 * message adds a reminder to submit manually.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showAutoSyncSnackbar(snackbar: SnackbarHostState, newValue: Boolean) {
    snackbar.showSnackbar(
        if (newValue) "Auto-sync on"
        else "Auto-sync off — submit manually"
    )
}
