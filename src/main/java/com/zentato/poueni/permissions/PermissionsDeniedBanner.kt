/*
 * Shows an error-coloured alert naming each required permission that is not yet granted, using a
 * PermissionsState supplied by the caller. The alert reads the state's derived properties, joins
 * the missing display names into one line, and hands the button tap to the caller through
 * onResolve, so the banner itself requests nothing. A preview wraps placeholder text in the app
 * theme.
 */
package com.zentato.poueni.permissions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zentato.poueni.ui.theme.PoueniTheme

/**
 * Inline alert listing the required permissions that are still missing,
 * with a button to resolve them. Renders nothing when every required
 * permission is granted.
 */
@Composable
fun PermissionsDeniedBanner(
    state: PermissionsState,
    onResolve: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return emits no UI at all, so the caller's modifier and layout space go unused
    // when nothing required is missing.
    if (state.allRequiredGranted) return
    // Example: if two permissions with display names A and B are missing, this gives "A, B", in
    // the order of requiredFor.
    val statement = state.missingRequired.joinToString(", ") { it.displayName }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Scanner can't run — permission missing",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = statement,
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only forwards the click; re-reading the state afterwards is left to the caller.
            TextButton(onClick = onResolve) { Text("Fix now") }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun PermissionsDeniedBannerPreview() {
    PoueniTheme {
        Surface {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The preview shows placeholder text, not the banner itself.
                Text("(banner shown only when something is missing)")
            }
        }
    }
}
