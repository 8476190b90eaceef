package com.zentato.poueni.permissions

/**
 * A permission Poueni needs, with the user-facing copy that explains *why*.
 */
data class AppPermission(
    val manifestName: String,
    val displayName: String,
    val rationale: String,
    val minSdk: Int = 1,
    val maxSdk: Int = Int.MAX_VALUE,
    val isRequired: Boolean = true,
)
