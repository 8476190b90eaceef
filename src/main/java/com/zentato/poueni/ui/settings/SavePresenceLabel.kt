package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the button that saves the reporting rate. */
@Composable
internal fun RowScope.SavePresenceLabel() {
    Text("Save reporting rate")
}
