package com.zentato.poueni.ui.home

/** Summary of what the server holds, shown on Home. */
sealed interface ServerSummary {
    /**
     * Initial state, and also shown again at the start of each refresh.
     */
    data object Loading : ServerSummary
    /** No API key configured, so the server can't be queried. */
    data object NoKey : ServerSummary

    data class Ready(val totalContributions: Int, val heldOutCount: Int) : ServerSummary {
        /**
         * Evaluation needs data on both sides: one contribution and no held-out ones gives false.
         */
        val readyToEvaluate: Boolean get() = totalContributions > 0 && heldOutCount > 0
    }

    data object Error : ServerSummary
}
