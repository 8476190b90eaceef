/*
 * Shows the copy confirmation. It suspends until the snackbar is dismissed, so callers launch it
 * in a coroutine.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

/** Confirm a copy-to-clipboard. */
internal suspend fun showCopiedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("API key copied to clipboard")
}
