/*
 * Holds a back callback and renders it as an icon button showing a back arrow.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsBackButtonContent(private val onBack: () -> Unit) {

    @Composable
    fun Content() {
        // The auto-mirrored arrow flips in right-to-left layouts, and the content description
        // gives screen readers a label for the button.
        IconButton(onClick = onBack, content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        })
    }
}
