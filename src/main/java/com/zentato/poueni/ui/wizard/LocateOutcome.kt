/*
 * Each validation locate attempt ends either as an error distance in metres or as no neighbours
 * found.
 */
package com.zentato.poueni.ui.wizard

sealed interface LocateOutcome {
    data class Error(val metres: Double) : LocateOutcome
    data object NoNeighbours : LocateOutcome
}
