/*
 * Server reply to a batch upload: the accepted and rejected counts are required, and the other
 * fields have defaults.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireBatchResponse(
    val accepted: Int,
    val rejected: Int,
    val rejectedReasons: Map<String, Int> = emptyMap(),
    val queuedForIndexing: Boolean = false,
)
