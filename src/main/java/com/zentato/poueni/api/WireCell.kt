/*
 * Carries one cell's network identifiers, signal values and radio type for JSON exchange through a
 * Moshi adapter.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireCell(
    val mcc: Int, val mnc: Int, val lac: Int, val cid: Int,
    val rsrp: Int?, val radio: String,
    val carrier: String? = null,
    val serving: Boolean = false,
    val timingAdvance: Int? = null,
    val rsrq: Int? = null,
)
