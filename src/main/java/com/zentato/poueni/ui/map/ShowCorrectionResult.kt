/*
 * Shows a snackbar saying whether the position correction succeeded, suspending until it is
 * dismissed.
 */
package com.zentato.poueni.ui.map

import androidx.compose.material3.SnackbarHostState

private suspend fun showCorrectionResult(state: SnackbarHostState, ok: Boolean) =
    state.showSnackbar(if (ok) "Position corrected" else "Couldn't correct position")
