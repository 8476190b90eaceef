/*
 * Wraps one required WireLocateScan for JSON conversion, with no defaulted fields.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireLocateRequest(
  val scan: WireLocateScan,
)
