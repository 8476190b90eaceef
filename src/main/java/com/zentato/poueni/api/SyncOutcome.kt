package com.zentato.poueni.api

/** Outcome of a batch upload. */
data class SyncOutcome(
    /** Rows acknowledged by the server. */
    val rowsUploaded: Int,
    val ok: Boolean,
    val detail: String? = null,
)
