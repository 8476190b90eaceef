/*
 * Declares three constants, Generate, RevokePrevious and RevokeCurrent, with no data or behaviour
 * attached.
 */
package com.zentato.poueni.ui.settings

internal enum class KeyAction {
    Generate,
    RevokePrevious,
    RevokeCurrent
}
