package com.zentato.poueni.ui.settings

/**
 * Outcome of one key-self-service call, already mapped to a plain-English [message].
 * A rotation also delivers the fresh [Ok.newKey] inline, which [generateNewKey]
 * persists to [com.zentato.poueni.api.ApiKeyStore].
 */
sealed interface ApiKeyActionResult {
    /** @param newKey only set by a successful rotation. */
    data class Ok(val message: String, val newKey: String? = null) : ApiKeyActionResult
    /**
     * Failed never carries a key, so a failure can never overwrite the stored one.
     */
    data class Failed(val message: String) : ApiKeyActionResult
}
