/*
 * Draws a back-arrow icon button that calls the caller's onBack lambda when tapped.
 */
package com.zentato.poueni.ui.replay

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ReplayBackButton(onBack: () -> Unit) {
    // "Back" is the icon's content description for screen readers, and the auto-mirrored arrow
    // flips in right-to-left layouts.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
