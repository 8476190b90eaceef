/*
 * Immutable JSON model with ts and scan required, and gps, pinned, heldOut and sessionId given
 * defaults.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireContributionEntry(
    val ts: String,
    val scan: WireScan,
    val gps: WireGps? = null,
    val pinned: WirePinned? = null,
    val heldOut: Boolean = false,
    val sessionId: String? = null,
)
