/*
 * Draws the toggle's glyph from the shared flag. Eye-off with a hide description shows while the
 * key is visible, and eye with a show description shows otherwise. Reading the flag here makes the
 * glyph recompose whenever it flips.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Eye / eye-off glyph that reflects whether the key is shown. */
@Composable
internal fun ApiKeyVisibilityIcon(apiKeyVisible: MutableState<Boolean>) {
    Icon(
        if (apiKeyVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (apiKeyVisible.value) "Hide API key" else "Show API key",
    )
}
