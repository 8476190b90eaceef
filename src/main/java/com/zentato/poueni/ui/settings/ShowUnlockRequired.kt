/*
 * Shows a snackbar saying an unlock is needed to change this setting.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

private suspend fun showUnlockRequired(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Unlock required to change this setting")
}
