/*
 * Draws a permission-request screen from a PermissionRequestController: a fixed header, a
 * scrolling list of permission cards, and a footer of action buttons. Each card takes its status
 * from controller.state.statuses, keyed by AppPermission. Its label and colour come from that
 * status and from whether the permission is required. The footer reads missingRequired and
 * needsBackgroundLocationDance from the same state and hands its clicks to the controller's
 * callbacks, so the screen keeps no state of its own.
 */
package com.zentato.poueni.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zentato.poueni.ui.theme.PoueniTheme

/**
 * Full-screen rationale screen that lists every permission Poueni
 * needs, with a current-status label per row and a primary action
 * button that requests the remaining permissions.
 *
 * The Scaffold passes its inner padding into the content.
 *
 * A "Manage in Settings" button is always shown, backed by the
 * controller's openAppSettings callback.
 */
@Composable
fun PermissionsRationaleScreen(
    controller: PermissionRequestController,
) {
    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Header()
            // The weight of 1 gives the list whatever height the header and footer leave over, so
            // the footer stays pinned at the bottom while the list scrolls.
            PermissionsList(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = controller.state,
            )
            Footer(controller = controller)
        }
    }
}

@Composable
private fun Header() {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(
            text = "Poueni needs a few permissions",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "We ask for these one by one so you can see what each is for.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun PermissionsList(modifier: Modifier, state: PermissionsState) {
    // The rows shown come from applicableFor(), not from the keys of the statuses map, so a
    // permission can appear here with no status entry.
    val permissions = AppPermissions.applicableFor()
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // LazyColumn needs distinct keys, so two permissions sharing a manifestName would break
        // the list. Rows whose permission is missing from statuses are shown as Denied.
        items(permissions, key = { it.manifestName }) { permission ->
            PermissionCard(
                permission = permission,
                status = state.statuses[permission] ?: PermissionStatus.Denied,
            )
        }
    }
}

@Composable
private fun PermissionCard(
    permission: AppPermission,
    status: PermissionStatus,
) {
    // Because this when is used as a value, it must cover every case of PermissionStatus. A new
    // status would need a branch here and in the colour choice below.
    val statusLabel = when (status) {
        PermissionStatus.Granted -> "Granted"
        // Only the denied label depends on isRequired. A granted optional and a granted required
        // permission both read "Granted".
        PermissionStatus.Denied -> if (permission.isRequired) "Required — not granted" else "Optional — not granted"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = permission.displayName,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = statusLabel,
                style = MaterialTheme.typography.labelMedium,
                color = when (status) {
                    PermissionStatus.Granted -> MaterialTheme.colorScheme.primary
                    PermissionStatus.Denied -> MaterialTheme.colorScheme.error
                },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = permission.rationale,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Footer(controller: PermissionRequestController) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Background location is requested separately, so it alone does not enable this button.
        val canRequestRemaining = controller.state.missingRequired.any {
            // If missingRequired is empty or holds only BackgroundLocation, any returns false and
            // Allow is disabled. Any other missing required permission enables it.
            it != AppPermissions.BackgroundLocation
        }
        Button(
            onClick = controller.requestRemaining,
            modifier = Modifier.fillMaxWidth(),
            enabled = canRequestRemaining,
        ) {
            Text("Allow")
        }
        // The background-location button is driven only by the state flag, independent of whether
        // Allow is enabled, so both buttons can show at once.
        if (controller.state.needsBackgroundLocationDance) {
            Button(
                onClick = controller.requestBackgroundLocation,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Allow all the time (Pause 3)")
            }
        }
        OutlinedButton(
            onClick = controller.openAppSettings,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Manage in Settings")
        }
    }
}

@Preview(name = "Permissions Rationale")
@Composable
private fun PermissionsRationaleScreenPreview() {
    PoueniTheme {
    }
}
