package com.zentato.poueni

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start: MainActivity starts on Home; the permission banner and rationale while required ones are missing. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = forgetCachedApplication()

    @Test
    fun startShowsHomeWithoutBannerWhenRequiredPermissionsAreGranted() {
        shadowOf(app).grantPermissions(*REQUIRED)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Poueni").assertIsDisplayed()
            compose.onNodeWithText("Start scanning").assertExists()
            compose.onNodeWithText("Fix now").assertDoesNotExist()
        }
    }

    @Test
    fun missingPermissionsShowBannerWhoseFixNowShowsRationaleUntilGranted() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Scanner can't run — permission missing").assertIsDisplayed()
            compose.onNodeWithText("Precise location, Location while app is closed, Nearby WiFi devices, Notifications")
                .assertExists()

            compose.onNodeWithText("Fix now").performClick()
            compose.onNodeWithText("Poueni needs a few permissions").assertIsDisplayed()
            compose.onNodeWithText("Start scanning").assertDoesNotExist()
            // Back returns to Home, banner still there.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Start scanning").assertExists()

            compose.onNodeWithText("Fix now").performClick()
            compose.onNodeWithText("Poueni needs a few permissions").assertIsDisplayed()
            // Granted in system settings; coming back (resume) closes the rationale and the banner.
            shadowOf(app).grantPermissions(*REQUIRED)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Start scanning").assertExists()
            compose.onNodeWithText("Poueni needs a few permissions").assertDoesNotExist()
            compose.onNodeWithText("Fix now").assertDoesNotExist()
        }
    }

    private companion object {
        val REQUIRED = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
}
