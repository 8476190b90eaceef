package com.zentato.poueni.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label shown on the submit button: a generic prompt or a "working" state. */
@Composable
internal fun RowScope.SubmitButtonLabel(syncing: MutableState<Boolean>) {
    // The label depends only on the syncing flag, so it flips back as soon as the caller sets it
    // false.
    Text(
        if (syncing.value) "Submitting…"
        else "Submit my training data"
    )
}
