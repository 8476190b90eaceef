/*
 * Picks the key-saving label from the flag, reading its value so the text recomposes when it
 * changes.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveKeyButtonLabel(savingKey: MutableState<Boolean>) {
    if (savingKey.value) {
        Text("Checking key…")
    } else {
        Text("Save & test key")
    }
}
