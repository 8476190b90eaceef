/*
 * Request body reporting a SIM change; deviceId and simState are required, and the operator fields
 * default to null.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireSimChangeRequest(
    val deviceId: String,
    val previousOperator: String? = null,
    val currentOperator: String? = null,
    val currentOperatorName: String? = null,
    val simState: String,
)
