package com.zentato.poueni.ui.settings

/** Body for key-management actions. */
data class KeyActionBody(
    val newKey: String?,
    val detail: String?,
)
