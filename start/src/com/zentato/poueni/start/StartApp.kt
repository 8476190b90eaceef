/*
 * The start as users run it here: Robolectric plays the Android host. Starts the backend stand-in
 * on a loopback port, points the app's own settings at it, launches MainActivity, prints the texts
 * the Home screen shows and saves a PNG of it (target/home.png). A launcher, not a test.
 */
package com.zentato.poueni.start

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentato.poueni.MainActivity
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.stubs.backend.BackendStandIn
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes views draw real pixels, which the PixelCopy screenshot needs; the
 * qualifiers fix a 411×891 dp screen at xxhdpi, three pixels per dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val key = "start-key"
        val backend = BackendStandIn(key)
        backend.start()
        ApiKeyStore(ApplicationProvider.getApplicationContext()).apply {
            setBaseUrl(backend.baseUrl)
            setApiKey(key)
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            Thread.sleep(1_000)
            compose.waitForIdle()
            println("Home screen (backend stand-in at ${backend.baseUrl}):")
            // Walks every root depth-first and prints each Text value, a node possibly holding
            // several.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized from the decor view, so about 1233×2673 px under these qualifiers.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The callback is posted to the main looper, which Robolectric runs only when
                // idled.
                PixelCopy.request(activity.window, bitmap, { result ->
                    if (result == PixelCopy.SUCCESS) {
                        File("target").mkdirs()
                        // The file lands under the working directory; PNG is lossless, so the
                        // quality value has no effect.
                        FileOutputStream("target/home.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("Saved target/home.png")
                    }
                }, Handler(Looper.getMainLooper()))
                // Runs the queued PixelCopy callback before onActivity returns and the scenario
                // closes.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        backend.stop()
    }
}
