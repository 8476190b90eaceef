/*
 * Shows a fixed snackbar confirming theft protection was turned off, suspending until it is
 * dismissed.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showTheftProtectionSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Theft protection turned off")
}
