/*
 * Holds a status's dot colour together with its title and detail text.
 */
package com.zentato.poueni.ui.settings

import androidx.compose.ui.graphics.Color

internal data class StatusCopy(
    val dot: Color,
    val title: String,
    val detail: String,
)
