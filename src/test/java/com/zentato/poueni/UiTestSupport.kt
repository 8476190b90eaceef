package com.zentato.poueni

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider

/**
 * `AndroidViewModelFactory.getInstance(app)` (behind every AndroidViewModel the NavHost creates)
 * keeps the first Application it is given in a static. A device process has one Application;
 * Robolectric makes a new one per test, so without this later tests' view models would read the
 * first test's settings and permissions. Call before launching MainActivity.
 */
internal fun forgetCachedApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

/**
 * Polls [condition] for up to 10 s while the main looper runs and the composition's clock moves
 * on (so a shown snackbar times out and lets the next one in).
 */
internal fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${screenTexts()}" }
        waitForIdle()
        mainClock.advanceTimeBy(200)
        Thread.sleep(20)
    }
}

internal fun ComposeTestRule.awaitText(text: String) =
    waitFor(text) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(n: SemanticsNode): List<String> =
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap(::walk)
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::walk)
}
