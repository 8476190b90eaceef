package com.zentato.poueni.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's theme: Material 3 defaults. */
@Composable
fun PoueniTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
