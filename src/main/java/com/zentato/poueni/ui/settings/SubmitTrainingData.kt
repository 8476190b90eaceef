package com.zentato.poueni.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentato.poueni.api.UploadWorker

/**
 * Uploads scans and reports the outcome as a snackbar so the user knows the
 * button did something even when there's nothing to submit.
 */
internal suspend fun submitTrainingData(
    context: Context,
    snackbar: SnackbarHostState,
    syncing: MutableState<Boolean>,
) {
    val outcome = UploadWorker.syncNow(context)
    // Clear the flag before the snackbar, since showSnackbar suspends until it is dismissed and
    // the button would otherwise stay in its working state.
    syncing.value = false
    val msg = when {
        // A successful sync with zero rows gets its own message, so an empty upload still tells
        // the user something happened.
        outcome.ok && outcome.rowsUploaded == 0 -> "Nothing to submit — already up to date."
        outcome.ok -> "Submitted — ${outcome.rowsUploaded} scans uploaded."
        else -> "Submit failed: ${outcome.detail ?: "unknown"} " +
            "(uploaded ${outcome.rowsUploaded} before stopping)"
    }
    snackbar.showSnackbar(msg)
}
