package com.zentato.poueni.presence

import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.abs

/**
 * Decides whether a command timestamp from the server (ring, lock, wipe) is recent enough to act
 * on. The reporter records every timestamp it has seen, so a command acts at most once; this check
 * keeps a leftover from long ago (the phone was off, or the app was reinstalled) from acting at all.
 */
object RingDecision {
    /**
     * A command is acted on only when its timestamp lies within this many milliseconds of now, on
     * either side (the server's clock may run a little ahead of the phone's).
     */
    const val FRESH_WINDOW_MS = 10 * 60 * 1000L

    /**
     * True when [requestedAtIso] parses as an ISO-8601 instant (`2024-05-01T10:00:00Z`, or with an
     * offset such as `+02:00`) no more than [FRESH_WINDOW_MS] from [nowMs]; an unparseable
     * timestamp is never fresh.
     */
    fun isFresh(requestedAtIso: String, nowMs: Long): Boolean {
        val requestedMs = parseEpochMs(requestedAtIso.trim()) ?: return false
        // For example, with now at 12:00:00Z, commands stamped 11:55 or 12:08 act, but one stamped
        // 11:49 does not. abs() allows the server's clock to run ahead.
        return abs(nowMs - requestedMs) <= FRESH_WINDOW_MS
    }

    private fun parseEpochMs(iso: String): Long? =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
}
