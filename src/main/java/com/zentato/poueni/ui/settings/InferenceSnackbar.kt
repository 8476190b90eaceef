/*
 * Shows whether inference mode is now on or off in a snackbar, suspending until the snackbar is
 * dismissed.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showInferenceSnackbar(snackbar: SnackbarHostState, newValue: Boolean) {
    snackbar.showSnackbar(if (newValue) "Inference mode on" else "Inference mode off")
}
