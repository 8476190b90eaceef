/*
 * Runs an immediate upload through UploadWorker and clears the caller's syncing flag. It then
 * shows a snackbar summarising the outcome and refreshes the server summary.
 */
package com.zentato.poueni.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.zentato.poueni.api.UploadWorker

private fun setSyncing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal suspend fun syncAndReport(
    context: Context,
    snackbar: SnackbarHostState,
    vm: HomeViewModel,
    syncing: MutableState<Boolean>,
) {
    val result = UploadWorker.syncNow(context)
    // Cleared before showSnackbar because that call suspends until the message is dismissed or
    // times out.
    setSyncing(syncing, false)
    val msg = when {
        result.ok && result.rowsUploaded == 0 -> "Nothing to submit — already up to date."
        result.ok -> "Submitted — ${result.rowsUploaded} scans uploaded."
        else -> "Submit failed: ${result.detail ?: "unknown"}"
    }
    snackbar.showSnackbar(msg)
    vm.refreshServerSummary()
}
