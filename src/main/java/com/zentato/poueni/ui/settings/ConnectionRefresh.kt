/*
 * Writes probeConnection's result into the state only after it returns, so readers keep seeing the
 * old value while the probe runs.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.runtime.MutableState

import com.zentato.poueni.api.ApiKeyStore

suspend fun refreshConnection(store: ApiKeyStore, state: MutableState<ConnectionState>) {
    state.value = probeConnection(store)
}
