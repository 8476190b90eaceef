package com.zentato.poueni.ui.replay

/**
 * Sealed, so a when over the state must handle Loading, Ready and Error.
 */
internal sealed interface ReplayUiState {
    /** Fetch in progress. */
    data object Loading : ReplayUiState

    /** The user's captured points. */
    data class Ready(val points: List<ReplayPoint>) : ReplayUiState

    /** Graceful failure with a user-facing message. */
    data class Error(val message: String) : ReplayUiState
}
