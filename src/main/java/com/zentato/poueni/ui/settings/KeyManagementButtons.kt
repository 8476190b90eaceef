/*
 * Renders the key-management section of settings: three full-width buttons that pass clicks to
 * callbacks from the caller, and a confirmation dialog for the destructive one. The caller owns
 * the enabled and busy flags and does the actual key work. The only local state is showConfirm.
 * The third button sets it, and every dialog path clears it, so onRevokeCurrent runs only after
 * the user confirms in the dialog.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Key-management actions. All three are only actionable when [enabled] and
 * disabled while an action is in flight ([busy]).
 *
 *  - **Generate new key** — a fresh key; the old one keeps working for 24 h.
 *  - **Revoke previous** — retire the old key early.
 *  - **Revoke current** — revoke this device's access entirely. Guarded by a
 *    confirmation dialog.
 */
@Composable
fun KeyManagementButtons(
    enabled: Boolean,
    busy: Boolean,
    onGenerate: () -> Unit,
    onRevokePrevious: () -> Unit,
    onRevokeCurrent: () -> Unit,
) {
    // remember keeps the flag across recompositions, but it resets to false if this composable
    // leaves the composition.
    var showConfirm by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Manage key",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            "Generate a fresh key (the old one keeps working for 24 h), retire " +
                "the old key early, or revoke this device's access entirely.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // All three buttons share enabled && !busy, so enabled=true with busy=true disables every
        // button. Only this button's label changes to show that work is in progress.
        OutlinedButton(
            onClick = onGenerate,
            enabled = enabled && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Working…" else "Generate new key") }

        OutlinedButton(
            onClick = onRevokePrevious,
            enabled = enabled && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Revoke previous key") }

        // This click only opens the dialog; it never calls onRevokeCurrent itself. The error
        // content colour marks the button as destructive.
        OutlinedButton(
            onClick = { showConfirm = true },
            enabled = enabled && !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
        ) { Text("Revoke current key (de-authorize)") }
    }

    // The dialog sits outside the Column, so the column's spacing and alignment don't apply to it.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("De-authorize this device?") },
            text = {
                Text(
                    "Revoking the current key stops syncing immediately and this device " +
                        "will no longer be able to read your data. It stays unreadable until " +
                        "you pair it again with a new key.",
                )
            },
            confirmButton = {
                TextButton(onClick = { showConfirm = false; onRevokeCurrent() }) {
                    // The flag is cleared before the callback runs, so the dialog is already
                    // closed even if the callback fails.
                    Text("Revoke")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("Cancel") }
            },
        )
    }
}
