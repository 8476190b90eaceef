/*
 * Only active is required; fromJson gives every other field null or false when its key is absent.
 */
package com.zentato.poueni.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WireLocateCommand(
  val active: Boolean,
  val expiresAt: String? = null,
  val ringRequestedAt: String? = null,
  val lockRequestedAt: String? = null,
  val lostModeActive: Boolean = false,
  val lostMessage: String? = null,
  val alarmActive: Boolean = false,
  val wipeRequestedAt: String? = null,
)
