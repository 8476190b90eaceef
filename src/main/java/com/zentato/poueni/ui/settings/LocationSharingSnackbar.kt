/*
 * Shows whether live location sharing is now on or off in a snackbar, suspending until the
 * snackbar is dismissed.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState

suspend fun showLocationSharingSnackbar(snackbar: SnackbarHostState, newValue: Boolean) {
    snackbar.showSnackbar(
        if (newValue) "Live location sharing on"
        else "Live location sharing off"
    )
}
