/*
 * Adapts the view model's stop call into a plain no-argument callback.
 */
package com.zentato.poueni.ui.home

internal class HomeScreenStop(private val receiver: HomeViewModel) : () -> Unit {
    override fun invoke() {
        receiver.stop()
    }
}
