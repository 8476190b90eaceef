/*
 * Drives MainActivity's Home screen through Compose test APIs. Local rows are inserted into Room
 * directly, and the backend is seeded through its own HTTP API. The tests check the counts panel,
 * CSV export through the system save dialog, and the update banner that downloads an APK and hands
 * it to the installer. JUnit builds a new test instance for each test, so each test gets a fresh
 * backend, started at construction and stopped in tearDown. launch() writes the backend URL and
 * key into ApiKeyStore before the activity starts.
 */
package com.zentato.poueni.ui.home

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentato.poueni.MainActivity
import com.zentato.poueni.awaitText
import com.zentato.poueni.forgetCachedApplication
import com.zentato.poueni.waitFor
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.stubs.backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Server summary, CSV export and app update from Home, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeJobsTest {
    /**
     * An empty rule, because the activity is launched by ActivityScenario rather than by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ApiKeyStore(app)
    /**
     * Started as soon as the test instance is built, so baseUrl is ready before any launch or
     * seeding.
     */
    private val backend = BackendStandIn(KEY).apply { start() }
    /**
     * Closed in tearDown; stays null in any test that never launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // Runs before each launch so the activity starts from a fresh application object.
        forgetCachedApplication()
        runBlocking(Dispatchers.IO) { PoueniDatabase.get(app).clearAllTables() }
    }

    @After
    fun tearDown() {
        scenario?.close()
        backend.stop()
    }

    @Test
    fun homeShowsLocalCountsAndServerTotalsAndRefreshes() {
        // Three local rows: two pending and one uploaded.
        insertRows(uploaded = listOf(false, false, true))
        // The server holds two contributions, one of them held out.
        seedServer(heldOut = listOf(false, true))
        launch()
        compose.awaitText("Contributions: 2")
        compose.onNodeWithText("Held-out: 1").assertExists()
        compose.onNodeWithText("Ready to evaluate").assertExists()
        compose.awaitText("Pending upload: 2")
        compose.onNodeWithText("Uploaded: 1").assertExists()

        // Adds one held-out contribution. After Refresh, the totals must rise to 3 contributions
        // with 2 held out.
        seedServer(heldOut = listOf(true))
        compose.onNodeWithText("Refresh").performScrollTo().performClick()
        compose.awaitText("Contributions: 3")
        compose.onNodeWithText("Held-out: 2").assertExists()
    }

    @Test
    fun homeWithoutKeyShowsNoKey() {
        // A null key removes the stored key, which Home reports instead of showing totals.
        launch(key = null)
        compose.awaitText("No API key — add one in Settings.")
    }

    @Test
    fun exportWritesEveryRowAndReportsCount() {
        val ids = insertRows(uploaded = listOf(false, true))
        launch()
        val uri = Uri.parse("content://com.zentato.poueni.test/export.csv")
        val out = ByteArrayOutputStream()
        // Anything the app writes to this URI through the content resolver ends up in out.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        answerSaveDialog(Activity.RESULT_OK, Intent().setData(uri))
        compose.awaitText("Exported 2 rows")
        // The expected CSV has a header, then one line per row in id order, with uploaded written
        // as 0/1 and scan_json quoted. dropLast(1) removes the empty string that lines() returns
        // after the final newline.
        assertEquals(
            listOf(
                "id,ts,gps_lat,gps_lng,gps_accuracy_m,uploaded,created_at,scan_json",
                "${ids[0]},1700000000000,50.5,4.25,5.5,0,1000,$SCAN_CSV",
                "${ids[1]},1700000001000,50.5,4.25,5.5,1,2000,$SCAN_CSV",
            ),
            out.toString(Charsets.UTF_8).lines().dropLast(1),
        )
    }

    @Test
    fun cancelledSaveDialogWritesNothing() {
        insertRows(uploaded = listOf(false))
        launch()
        answerSaveDialog(Activity.RESULT_CANCELED, null)
        // Gives any background export work time to finish, so the two absence checks below mean
        // something.
        settle()
        compose.onNodeWithText("Exported", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Export failed", substring = true).assertDoesNotExist()
    }

    @Test
    fun updateBannerDownloadsApkAndStartsInstaller() {
        // The offered versionCode 31 is newer than the running one (30, per the test below), so
        // the banner appears.
        backend.setUpdate(31, "1.31", "Faster scans")
        launch()
        compose.awaitText("Update available: 1.31")
        compose.onNodeWithText("Faster scans").assertExists()
        compose.onNodeWithText("Update").performClick()

        // Waits until the app has started an activity, which should be the installer.
        compose.waitFor("installer intent") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // A FileProvider content URI with a read grant, so the installer can open a file in the
        // app's cache.
        assertEquals("com.zentato.poueni.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file handed over (cache-path "updates") is the APK the server offered.
        val apk = File(app.cacheDir, "updates/" + intent.data!!.lastPathSegment)
        // Reads the first entry's name and contents from the downloaded file; the APK served for
        // version 31 contains versionCode=31.
        val entry = ZipInputStream(apk.inputStream()).use { it.nextEntry!!.name + "\n" + it.readBytes().decodeToString() }
        assertTrue(entry, entry.contains("versionCode=31"))
        // After the installer starts, no node mentioning "update" in any case may remain.
        compose.waitFor("banner hidden") {
            compose.onAllNodesWithText("update", substring = true, ignoreCase = true).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun olderOrUnreachableManifestStaysHidden() {
        backend.setUpdate(30) // the running versionCode: not newer
        launch()
        // Waits until the manifest has actually been requested, so the missing banner reflects the
        // reply and not a fetch still in flight.
        compose.waitFor("manifest fetched") { "GET /update/manifest.json" in backend.requests() }
        settle()
        compose.onNodeWithText("Update available", substring = true).assertDoesNotExist()

        // Second case: the stored base URL now points at a port with nothing listening, so every
        // request from the new launch fails.
        scenario!!.close()
        backend.stop() // same base URL, nothing listening now
        launch()
        compose.awaitText("Couldn't reach the server.")
        settle()
        compose.onNodeWithText("Update available", substring = true).assertDoesNotExist()
    }

    @Test
    fun failedDownloadShowsError() {
        backend.setUpdate(31)
        // The manifest is still served, but the APK download returns 404.
        backend.failWith("/update/poueni-31.apk", 404)
        launch()
        compose.awaitText("Update available: 1.31")
        compose.onNodeWithText("Update").performClick()
        compose.awaitText("Update failed: Download failed: HTTP 404")
        // A failed download must not start the installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * The default key matches the backend's, so requests are accepted; pass null to launch without
     * a key.
     */
    private fun launch(key: String? = KEY) {
        store.setBaseUrl(backend.baseUrl)
        store.setApiKey(key)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Taps "Export buffer" and answers the system save dialog it opens. */
    private fun answerSaveDialog(resultCode: Int, data: Intent?) {
        // Home scrolls, so the button is scrolled into view before the tap.
        compose.onNodeWithText("Export buffer").performScrollTo().performClick()
        compose.waitForIdle()
        // Takes the CREATE_DOCUMENT request the activity started and feeds the given result back
        // to it, as the system dialog would.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, resultCode, data)
        }
    }

    /**
     * Returns the inserted ids in order. ts values are spaced 1000 ms apart and createdAt is 1000
     * × (i + 1), which gives the 1000 and 2000 seen in the CSV test.
     */
    private fun insertRows(uploaded: List<Boolean>): List<Long> = runBlocking(Dispatchers.IO) {
        val dao = PoueniDatabase.get(app).localContributionDao()
        uploaded.mapIndexed { i, up ->
            dao.insert(
                LocalContribution(
                    ts = 1_700_000_000_000 + i * 1000L, scanJson = SCAN_JSON, gpsLat = 50.5, gpsLng = 4.25,
                    gpsAccuracyM = 5.5f, uploaded = up, createdAt = 1000L * (i + 1),
                ),
            )
        }
    }

    /** Stores one contribution per entry on the stand-in, held out as given. */
    private fun seedServer(heldOut: List<Boolean>) {
        // Each entry's ts and bssid end in its index, which keeps entries distinct; the index must
        // stay a single digit for the ts to remain valid.
        val entries = heldOut.mapIndexed { i, h ->
            """{"ts":"2024-05-01T10:00:0${i}Z","heldOut":$h,"gps":{"lat":50.5,"lng":4.25,"accuracyM":5},""" +
                """"scan":{"ts":"2024-05-01T10:00:0${i}Z","wifi":[{"bssid":"aa:bb:cc:dd:ee:0$i","rssi":-60}],"cell":[]}}"""
        }
        val body = """{"deviceId":"seed","contributions":[${entries.joinToString(",")}]}"""
        // Posts straight to the backend with the key in X-API-Key, bypassing the app.
        val request = Request.Builder().url(backend.baseUrl + "v1/contributions").header("X-API-Key", KEY)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // use closes the response body after the status is checked.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }

    /** Lets background IO that would change the screen finish (bounded, ~0.5 s). */
    private fun settle() = repeat(20) {
        compose.waitForIdle()
        Thread.sleep(25)
    }

    private companion object {
        const val KEY = "home-key"
        const val SCAN_JSON = """{"wifi":[{"bssid":"aa","rssi":-60}]}"""
        /**
         * SCAN_JSON written as a CSV field: wrapped in quotes, with every inner quote doubled.
         */
        const val SCAN_CSV = """"{""wifi"":[{""bssid"":""aa"",""rssi"":-60}]}""""
    }
}
