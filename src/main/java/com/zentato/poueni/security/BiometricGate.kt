package com.zentato.poueni.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Confirms the user before a protected change. While the gate is off the action runs at once;
 * while it is on the action runs only after a strong biometric or the device's screen lock
 * (PIN, pattern, password) authenticates. There is no other way past the prompt.
 */
object BiometricGate {
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Runs [onSuccess] at once when [enabled] is false. Otherwise shows the system prompt with
     * [title] and [subtitle] and runs [onSuccess] only on authentication; [onFailure] runs on an
     * error or cancel, or at once when this device cannot authenticate that way. A single
     * unrecognised attempt keeps the prompt open and calls neither.
     */
    fun gated(
        activity: FragmentActivity,
        enabled: Boolean,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ) {
        if (!enabled) {
            onSuccess()
            return
        }
        // No enrolled biometric and no screen lock (or no supported hardware): nothing can confirm
        // the user, so the change is refused.
        if (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            onFailure()
            return
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onFailure()
                }
            },
        )
        // With DEVICE_CREDENTIAL allowed the system supplies its own fallback, so no negative
        // button may be set.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }
}
