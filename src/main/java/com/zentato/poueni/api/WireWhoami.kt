/*
 * Identity response carrying a required tenantId and an optional tenantName.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class WireWhoami(
    val tenantId: String,
    val tenantName: String?,
)
