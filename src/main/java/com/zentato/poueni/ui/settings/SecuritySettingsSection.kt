package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Remote lock (a Device Admin grant) and theft protection, one labelled switch each. A switch
 * only reports the position asked for through the matching callback; the callers decide what
 * happens, including which changes pass the theft-protection gate.
 */
@Composable
internal fun SecuritySettingsSection(
    lockAdminActive: Boolean,
    theftProtection: Boolean,
    onEnableAdmin: () -> Unit,
    onDisableAdmin: () -> Unit,
    onEnableTheftProtection: () -> Unit,
    onDisableTheftProtection: () -> Unit,
) {
    Text(
        "Security",
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleMedium,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Remote lock")
            Text(
                "Lets you lock or wipe this device from your dashboard (Find my device). " +
                    "Needs Device Admin access, which Android asks you to grant.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = lockAdminActive,
            onCheckedChange = { on -> if (on) onEnableAdmin() else onDisableAdmin() },
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Theft protection")
            Text(
                "When on, turning off remote lock or theft protection, and changing or revoking " +
                    "this device's key, first asks for your fingerprint, face or screen lock.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = theftProtection,
            onCheckedChange = { on -> if (on) onEnableTheftProtection() else onDisableTheftProtection() },
        )
    }
}
