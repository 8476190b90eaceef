/*
 * Shows whether hold-out mode is now on or off in a snackbar, suspending until the snackbar is
 * dismissed.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showHoldOutSnackbar(snackbar: SnackbarHostState, newValue: Boolean) {
    snackbar.showSnackbar(if (newValue) "Hold-out mode on" else "Hold-out mode off")
}
