package com.zentato.poueni.ui.home

/** Per-recording-session counters surfaced to the Home screen. */
data class SessionStats(
    val recorded: Int = 0,
    val droppedNoGps: Int = 0,
)
