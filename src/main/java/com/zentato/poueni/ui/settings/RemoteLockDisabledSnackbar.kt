/*
 * Shows a fixed snackbar saying remote lock is disabled, suspending until it is dismissed.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showRemoteLockDisabledSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Remote lock disabled")
}
