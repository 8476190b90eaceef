package com.zentato.poueni.ui.settings

import android.app.Application
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentato.poueni.MainActivity
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.awaitText
import com.zentato.poueni.forgetCachedApplication
import com.zentato.poueni.waitFor
import com.zentato.poueni.stubs.backend.BackendStandIn
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** API key and connection, key management, and the collection and safety settings: MainActivity → Settings against the backend stand-in; then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsJobsTest {
    /**
     * The empty rule launches nothing itself: ActivityScenario starts the activity, and the rule
     * only finds and waits on its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Tests write seed values through this store before launch and read results back through it,
     * so every assertion depends on it seeing the same storage the app uses.
     */
    private val store = ApiKeyStore(ApplicationProvider.getApplicationContext<Application>())
    /**
     * Started while the test instance is built, on any free port, so baseUrl is already set when a
     * test runs; KEY is its first current key.
     */
    private val backend = BackendStandIn(KEY).apply { start() }
    /**
     * Stays null in tests that never launch the activity, which tearDown's ?. skips.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = forgetCachedApplication()

    @After
    fun tearDown() {
        scenario?.close()
        backend.stop()
    }

    @Test
    fun saveAndTestKeySavesOnlyAVerifiedKey() {
        // Port 1 on loopback gives a first connection check that fails, hence "Not connected".
        openSettings(key = null, baseUrl = UNREACHABLE)
        compose.awaitText("Not connected")
        field("Connection address").performTextReplacement(backend.baseUrl)
        field("PRG_API_KEY").performTextReplacement("wrong-key")
        click("Save & test key")
        compose.awaitText("That API key was rejected (401). Double-check it, or rotate a fresh one in the dashboard. Nothing saved.")
        // A rejected check stores neither value: the typed address is dropped too and the base URL
        // stays UNREACHABLE.
        assertNull(store.apiKey)
        assertEquals(UNREACHABLE, store.baseUrl)

        field("PRG_API_KEY").performTextReplacement(KEY)
        click("Save & test key")
        compose.awaitText("Saved — key verified for \"Stand-in tenant\".")
        compose.awaitText("Connected ✓ · Stand-in tenant")
        assertEquals(KEY, store.apiKey)
        assertEquals(backend.baseUrl, store.baseUrl)
    }

    @Test
    fun generateRevokePreviousAndRevokeCurrentAfterConfirm() {
        openSettings(key = KEY, baseUrl = backend.baseUrl)
        compose.awaitText("Connected ✓ · Stand-in tenant")
        click("Generate new key")
        // Rotation makes the old current key the previous one and mints a fresh "pk_" key, which
        // the app must have stored.
        compose.awaitText("New key generated and saved on this device. The old key keeps working for 24 hours.")
        assertEquals(backend.currentApiKey, store.apiKey)
        assertEquals(KEY, backend.previousApiKey)

        click("Revoke previous key")
        compose.awaitText("Previous key revoked.")
        assertNull(backend.previousApiKey)

        // This button only opens a confirm dialog; the request is sent on "Revoke".
        click("Revoke current key (de-authorize)")
        compose.awaitText("De-authorize this device?")
        assertNotNull(backend.currentApiKey) // nothing happens before the confirm
        click("Revoke")
        // Polls rather than asserting at once, because the key is cleared only after the network
        // reply arrives.
        compose.waitFor("key cleared") { store.apiKey == null }
        assertNull(backend.currentApiKey)
        compose.awaitText("Not connected")
    }

    @Test
    fun switchesPersistAndIntervalStaysWithin5To60() {
        openSettings(key = null, baseUrl = backend.baseUrl)
        // Indexes count every toggleable node in tree order, so the constants below must follow
        // the screen's order.
        for (i in listOf(HOLD_OUT, INFERENCE, LIVE_LOCATION, AUTO_SYNC)) click(switch(i))
        compose.waitForIdle()
        assertTrue(store.heldOutMode && store.inferenceMode && store.liveLocationMode && store.autoSyncMode)

        // Each pair is typed value to kept value: 90 is capped to 60, 3 is raised to 5, and 42 is
        // kept; the field and the store must both show the kept value.
        for ((typed, kept) in listOf("90" to 60, "3" to 5, "42" to 42)) {
            field("Reporting rate").performTextReplacement(typed)
            click("Save reporting rate")
            field("Reporting rate").assert(hasText("$kept"))
            assertEquals(kept, store.presenceIntervalSeconds)
        }

        // Leave and come back: the screen shows what was stored.
        click(compose.onNodeWithContentDescription("Back"))
        click("Settings")
        for (i in listOf(HOLD_OUT, INFERENCE, LIVE_LOCATION, AUTO_SYNC)) switch(i).assertIsOn()
        field("Reporting rate").assert(hasText("42"))
        // Only these two modes are switched back off in the store once the checks are done;
        // hold-out and inference stay on.
        store.autoSyncMode = false
        store.liveLocationMode = false
    }

    @Test
    fun theftProtectionWithNoWayToAuthenticateRefusesTheChange() {
        // Set before launch so the switch starts in the on position.
        store.theftProtectionEnabled = true
        // No enrolled biometric and no screen lock (Robolectric's default is "can authenticate").
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Makes the shadow report that no way to authenticate exists, so the toggle's
        // authentication step cannot succeed.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        openSettings(key = null, baseUrl = backend.baseUrl)
        switch(THEFT_PROTECTION).assertIsOn()
        click(switch(THEFT_PROTECTION))
        compose.awaitText("Couldn't verify it's you — nothing changed.")
        switch(THEFT_PROTECTION).assertIsOn()
        assertTrue(store.theftProtectionEnabled)
    }

    /**
     * Arguments are network failure, HTTP status and tenant name: 200 and 299 count as valid, a
     * blank name drops the "for" part, a network failure wins over a 200, and 300 already counts
     * as a server error.
     */
    @Test
    fun decideKeyCheckBranches() {
        assertEquals(KeyCheckOutcome.Valid("Saved — key verified for \"Acme\"."), decideKeyCheck(false, 200, "Acme"))
        assertEquals(KeyCheckOutcome.Valid("Saved — key verified."), decideKeyCheck(false, 299, " "))
        assertEquals(
            KeyCheckOutcome.Invalid("Couldn't reach the server — check the Base URL and your connection. Nothing saved."),
            decideKeyCheck(true, 200, "Acme"),
        )
        assertTrue((decideKeyCheck(false, 401, null) as KeyCheckOutcome.Invalid).message.contains("rejected (401)"))
        assertEquals(
            KeyCheckOutcome.Invalid("Server returned 300 — try again in a minute. Nothing saved."),
            decideKeyCheck(false, 300, "Acme"),
        )
    }

    /**
     * A Generate reply carries its new key. A blank detail falls back to "Previous key revoked."
     * and 204 counts as success. A non-blank detail is shown as sent. RevokeCurrent succeeds with
     * no body and no new key. A network failure wins over a 200, 401 has its own message, and any
     * other status becomes "Server returned N".
     */
    @Test
    fun describeKeyActionBranches() {
        assertEquals("k2", (describeKeyAction(KeyAction.Generate, false, 200, KeyActionBody("k2", null)) as ApiKeyActionResult.Ok).newKey)
        assertEquals(
            ApiKeyActionResult.Ok("Previous key revoked."),
            describeKeyAction(KeyAction.RevokePrevious, false, 204, KeyActionBody(null, " ")),
        )
        assertEquals(
            ApiKeyActionResult.Ok("There was no previous key to revoke."),
            describeKeyAction(KeyAction.RevokePrevious, false, 200, KeyActionBody(null, "There was no previous key to revoke.")),
        )
        val revoked = describeKeyAction(KeyAction.RevokeCurrent, false, 200, null)
        assertTrue(revoked is ApiKeyActionResult.Ok && revoked.newKey == null)
        assertEquals(
            ApiKeyActionResult.Failed("Couldn't reach the server — check your connection and try again."),
            describeKeyAction(KeyAction.Generate, true, 200, KeyActionBody("k2", null)),
        )
        assertEquals(
            ApiKeyActionResult.Failed("Your current key was rejected (401). Paste a valid key first."),
            describeKeyAction(KeyAction.RevokeCurrent, false, 401, null),
        )
        assertEquals(
            ApiKeyActionResult.Failed("Server returned 403 — try again in a minute."),
            describeKeyAction(KeyAction.RevokePrevious, false, 403, null),
        )
    }

    /**
     * Only 2xx connects: 204 with no name gives Connected(null), while 302 and 403 are both
     * ServerError with the status kept.
     */
    @Test
    fun describeConnectionBranches() {
        assertEquals(ConnectionState.Unreachable, describeConnection(true, 200, "Acme"))
        assertEquals(ConnectionState.Connected("Acme"), describeConnection(false, 200, "Acme"))
        assertEquals(ConnectionState.Connected(null), describeConnection(false, 204, null))
        assertEquals(ConnectionState.Rejected, describeConnection(false, 401, null))
        assertEquals(ConnectionState.ServerError(403), describeConnection(false, 403, null))
        assertEquals(ConnectionState.ServerError(302), describeConnection(false, 302, null))
    }

    /**
     * The store is written before launch so the activity reads these values on its first
     * connection check.
     */
    private fun openSettings(key: String?, baseUrl: String) {
        store.baseUrl = baseUrl
        store.apiKey = key
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Settings")
        compose.awaitText("API credentials")
    }

    /**
     * Matches by set-text action plus a substring of the label, so a field is found by its label
     * and not its content; performTextReplacement then replaces the whole content.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * Indexes all toggleable nodes without scrolling; the click helper scrolls the chosen one into
     * view.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    /**
     * onNodeWithText fails the test when the text matches no node or several nodes.
     */
    private fun click(text: String) = click(compose.onNodeWithText(text))

    /**
     * Clicks through the node's own click action once it is on screen and enabled, so a snackbar
     * drawn over the bottom edge cannot swallow the tap.
     */
    private fun click(node: SemanticsNodeInteraction) {
        // performScrollTo fails for a node with no scrollable ancestor, so it runs only when one
        // exists.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        // A disabled control fails here instead of taking a tap that does nothing; waitForIdle
        // lets the resulting recomposition settle before the next check.
        node.assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private companion object {
        const val KEY = "settings-key"
        const val UNREACHABLE = "http://127.0.0.1:1/"

        // Switches in screen order: collection modes, security section, auto-sync.
        const val HOLD_OUT = 0
        const val INFERENCE = 1
        const val LIVE_LOCATION = 2
        /**
         * Index 3 is a toggle in the security section that these tests leave alone.
         */
        const val THEFT_PROTECTION = 4
        const val AUTO_SYNC = 5
    }
}
