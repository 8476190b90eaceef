package com.zentato.poueni.ui.settings

/**
 * Connection status for the pasted key. Users paste keys, so the status must
 * diagnose their problem in plain English — "wrong key" and "server down" read
 * very differently.
 */
sealed interface ConnectionState {
    /** Reachability probe running. */
    data object Checking : ConnectionState
    /** No key stored yet — the onboarding state, not an error. */
    data object NoKey : ConnectionState
    /**
     * tenantName may be null when the server names no tenant; the state is still connected.
     */
    data class Connected(val tenantName: String?) : ConnectionState
    /** 401: key wrong or revoked. */
    data object Rejected : ConnectionState
    /** The server couldn't be reached. */
    data object Unreachable : ConnectionState
    /**
     * Any non-401 failure status, kept as its raw HTTP code so the message can quote it.
     */
    data class ServerError(val code: Int) : ConnectionState
}
