/*
 * Draws a row of two icon buttons that work on state holders passed in by the caller. The first
 * flips the visibility flag, and ApiKeyVisibilityIcon reads that flag to pick its glyph. The
 * second copies the current key to the clipboard, then launches the confirmation snackbar in the
 * given scope.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Eye and copy buttons for the API key: toggle its visibility, or copy it to
 * the clipboard (enabled only when a key is entered).
 */
@Composable
private fun ApiKeyRow(
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    apiKeyVisible: MutableState<Boolean>,
    apiKey: MutableState<String>,
    snackbar: SnackbarHostState,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        IconButton(onClick = { apiKeyVisible.value = !apiKeyVisible.value }) {
            ApiKeyVisibilityIcon(apiKeyVisible)
        }
        // isNotBlank treats a whitespace-only key such as "   " as absent, so copy stays disabled.
        val keyPresent = apiKey.value.isNotBlank()
        // The click handler is kept across recompositions unless clipboard or scope change. It
        // still copies the newest key because it reads apiKey.value on each click.
        val copy = remember(clipboard, scope) {
            {
                clipboard.setText(AnnotatedString(apiKey.value))
                scope.launch { showCopiedSnackbar(snackbar) }
                // This makes the lambda return Unit rather than the launched Job, so it fits
                // onClick.
                Unit
            }
        }
        IconButton(onClick = copy, enabled = keyPresent) {
            Icon(
                Icons.Filled.ContentCopy,
                contentDescription = "Copy API key to clipboard",
            )
        }
    }
}
