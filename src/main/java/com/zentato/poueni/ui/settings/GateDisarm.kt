package com.zentato.poueni.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.zentato.poueni.security.BiometricGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [onSuccess] behind the theft-protection gate: at once while protection is off, otherwise
 * only after the user passes the biometric / screen-lock prompt titled [message]. A failed or
 * cancelled prompt changes nothing and shows a snackbar instead.
 */
internal fun gateDisarm(
    activity: FragmentActivity,
    theftProtection: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
    onSuccess: () -> Unit,
) {
    BiometricGate.gated(
        activity,
        theftProtection.value,
        message,
        "Confirm it's you to change a security setting",
        onSuccess,
    ) {
        // The failure callback is not a coroutine, so the snackbar, which suspends, is shown
        // from the screen's scope.
        scope.launch {
            snackbar.showSnackbar("Couldn't verify it's you — nothing changed.")
        }
    }
}
