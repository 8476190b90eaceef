/*
 * Adapts the view model's refreshServerSummary call into a plain no-argument callback.
 */
package com.zentato.poueni.ui.home

internal class HomeScreenRefreshServerSummary(private val receiver: HomeViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshServerSummary()
    }
}
