/*
 * Runs MainActivity end to end with a local backend, shadowed Wi-Fi and location, and a
 * WifiScanService driven by hand. The tests cover map corrections, hold-out pins, the calibration
 * wizard with its results and replay, and MapViewModel's prediction rule. Each UI step follows the
 * same pattern: click, let host() forward any start or stop request to the service, feed a fix or
 * Wi-Fi results, then poll with waitFor until the screen, the local rows or the backend's request
 * log show the effect. waitFor advances both the main looper and the Compose clock on every round,
 * so location callbacks and Compose timers keep moving while the test thread polls.
 */
package com.zentato.poueni.ui.map

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentato.poueni.MainActivity
import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireContributionBatch
import com.zentato.poueni.api.WireContributionEntry
import com.zentato.poueni.api.WireGps
import com.zentato.poueni.api.WireScan
import com.zentato.poueni.api.WireWifi
import com.zentato.poueni.forgetCachedApplication
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.scanning.ScanFrame
import com.zentato.poueni.scanning.ScannerState
import com.zentato.poueni.scanning.WifiObservation
import com.zentato.poueni.scanning.WifiScanService
import com.zentato.poueni.stubs.backend.BackendStandIn
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult

/**
 * The live map, hold-out pin, calibration wizard and walk replay through
 * MainActivity against the backend stand-in, plus the map's prediction rule (only a 404 clears it).
 * Robolectric does not run services by itself, so [host] plays Android and starts/stops
 * WifiScanService when the app asks to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xxhdpi")
class MapReplayCalibrationTest {
    /**
     * An empty rule, because each test launches MainActivity itself or works without any activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started in setUp and stopped in tearDown; its contributions() and requests() expose what the
     * app sent.
     */
    private val backend = BackendStandIn(KEY)
    /**
     * The running service's controller, or null when none is running. host() sets and clears it,
     * and tearDown destroys whatever is left.
     */
    private var service: ServiceController<WifiScanService>? = null

    @Before
    fun setUp() {
        forgetCachedApplication()
        backend.start()
        // Points the app at the backend and starts with held-out and inference modes off; the
        // prediction test turns inference on itself.
        ApiKeyStore(app).apply {
            setBaseUrl(backend.baseUrl)
            setApiKey(KEY)
            setHeldOutMode(false)
            setInferenceMode(false)
        }
        // Grants every location, Wi-Fi, notification and phone-state permission up front, so no
        // step is held up by a refused permission.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
        )
        // By default every scan returns the single LAB access point.
        wifi(listOf(LAB))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // ScannerState outlives the activity, so the pin and calibration session are reset along
        // with the database.
        ScannerState.clearPinnedHoldOut()
        ScannerState.calibrationSessionId = null
        runBlocking(Dispatchers.IO) { PoueniDatabase.get(app).clearAllTables() }
    }

    @After
    fun tearDown() {
        // Destroys a service left running, so its state does not carry into the next test.
        service?.destroy()
        ScannerState.clearPinnedHoldOut()
        backend.stop()
    }

    @Test
    fun mapCorrectsServerRowsAndStoresHeldOutRowsAtThePin() {
        // Two server contributions, both heard on AP.
        seed(35.19 to 33.39, 35.17 to 33.37)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("Start scanning")
            host()
            // Each fix call waits until ScannerState has taken up the new position.
            fix(G_LAT, G_LNG)
            click("Map")
            waitFor("server rows listed") { hasText("2 on server", substring = true) }
            val map = mapView(scenario)
            // Server markers use the id "server-<contribution id>".
            val id = backend.contributions().first().id
            waitFor("server marker") { marker(map, "server-$id") != null }

            // Live map: tap the server row → correction sheet → PATCH → reload.
            val tap = marker(map, "server-$id")!!
            // Calls the listener directly instead of tapping pixels, so the test does not depend
            // on where the marker is drawn.
            markerClickListener(tap).onMarkerClick(tap, map)
            waitFor("correction sheet") { hasText("Correct this point") }
            // "±4.0 m" is the accuracy of the simulated fix.
            compose.onNodeWithText("Move to current GPS (±4.0 m)").performClick()
            waitFor("correction snackbar") { hasText("Correction sent — server is re-calibrating.") }
            val corrected = backend.contributions().single { it.id == id }
            assertTrue(corrected.corrected)
            assertEquals(G_LAT, corrected.lat, 0.0)
            val log = backend.requests()
            // The correction is a PATCH, and a GET of the list must come after it in the log: the
            // map reloads once the server has accepted the change.
            val patch = log.indexOf("PATCH /v1/contributions/$id/position")
            assertTrue("PATCH then reload", patch >= 0 && "GET /v1/contributions" in log.drop(patch + 1))
            waitFor("marker moved by the reload") { marker(map, "server-$id")?.position?.latitude == G_LAT }

            // Hold-out pin: arm the pin, tap the map, capture; rows land at the pin as held-out.
            click("Pin a hold-out spot")
            waitFor("placing card") { hasText("Drop a hold-out pin") }
            // Taps off-centre; the pin must match the coordinates under that pixel to within 1e-9.
            val tapped = tapMap(map, map.width / 2f + 90, map.height / 2f + 90)
            waitFor("pin set") { hasText("📍 Hold-out pin active") }
            val pin = ScannerState.pinnedHoldOut.value!!
            assertEquals(tapped.first, pin.lat, 1e-9)
            assertEquals(tapped.second, pin.lng, 1e-9)
            click("Capture")
            // The card's wording follows the counter: "1 scan" or "n scans".
            waitFor("pinned scan counted on the card") {
                val n = ScannerState.pinnedRecorded.value
                n > 0 && hasText("$n ${if (n == 1) "scan" else "scans"} recorded here", substring = true)
            }
            val held = localRows().filter { it.heldOut }
            assertTrue(held.isNotEmpty())
            // Every held-out row is stored at the pin, not at the GPS fix.
            held.forEach { assertEquals(pin.lat to pin.lng, it.gpsLat to it.gpsLng) }

            click("Clear pin — back to your GPS")
            click("Capture")
            // Once the pin is cleared, the newest row is back at the fix and no longer held out.
            waitFor("rows back at the GPS fix, not held out") {
                localRows().last().let { it.gpsLat == G_LAT && it.gpsLng == G_LNG && !it.heldOut }
            }

            // Live map: a drag turns auto-follow off, so the next fix moves the marker, not the map.
            dragMap(map)
            // Records the centre before moving the fix 0.001° north. The marker must follow the
            // fix, and 2 s of looper time later the centre must not have moved.
            val centre = map.mapCenter.latitude
            fix(G_LAT + 0.001, G_LNG)
            waitFor("marker at the new fix") { marker(map, "gps-current")?.position?.latitude == G_LAT + 0.001 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(centre, map.mapCenter.latitude, 1e-9)
        }
    }

    @Test
    fun calibrationFailsOnUploadErrorThenScoresHeldOutRowsAndOpensReplay() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A run whose upload fails ends in Error.
            click("Calibrate")
            click("Outdoor (GPS)")
            host()
            fix(P1_LAT, P1_LNG)
            // 20 s, because a row appears only after the scan loop's first step.
            waitFor("a training row", 20_000) { ScannerState.recorded.value >= 1 }
            click("Start validation")
            // The failure is switched on after training, so the upload triggered by Finish gets a
            // 503.
            backend.failWith("/v1/contributions", 503)
            finishAndWaitFor("Calibration failed")
            assertTrue(hasText("HTTP 503"))
            // Clears the failure and backs out of the wizard before the full run.
            backend.clearFaults()
            compose.onNodeWithContentDescription("Back").performClick()

            // A full run: training at P1, held-out at P2 (3.3 m north), scored through /locate.
            click("Calibrate")
            click("Outdoor (GPS)")
            host()
            fix(P1_LAT, P1_LNG)
            waitFor("a training row", 20_000) { ScannerState.recorded.value >= 1 }
            // The training count on screen must match ScannerState.recorded.
            waitFor("training count") { hasText("Training scans: ${ScannerState.recorded.value}") }
            // The scan loop keeps running while the phase switches; a step taken halfway stores a
            // row without Wi-Fi, which /locate cannot place, so it counts as no-neighbours only.
            wifi(emptyList())
            click("Start validation")
            // P2 is 0.00003° of latitude north of P1. At about 111 km per degree that is 0.00003 ×
            // 111 000 ≈ 3.3 m, which is the error every located held-out row should show.
            fix(P2_LAT, P1_LNG)
            wifi(listOf(LAB))
            // Waits until the newest row is held out and includes AP, so at least one row can be
            // placed.
            waitFor("a held-out row with Wi-Fi", 20_000) {
                localRows().lastOrNull()?.let { it.heldOut && AP in it.scanJson } == true
            }
            finishAndWaitFor("Results")

            val heldOut = backend.contributions().filter { it.heldOut }
            // Only held-out rows with Wi-Fi can be located; the others count as no-neighbours.
            val located = heldOut.count { (it.scan["wifi"] as List<*>).isNotEmpty() }
            // /locate is called once for every held-out row, including those without Wi-Fi.
            assertEquals(heldOut.size, backend.requests().count { it == "POST /v1/locate" })
            // Every located row is 3.3 m off, so the median and the 90th percentile are both 3.3
            // m, and 100% fall within 5 m.
            listOf(
                "Pass — median error under 5 m", "Located: $located of ${heldOut.size}",
                "No neighbours: ${heldOut.size - located}",
                "Median error: 3.3 m", "90th percentile: 3.3 m", "Within 5 m: 100%",
                "Rows uploaded: ${backend.contributions().size}",
            ).forEach { assertTrue("shows '$it'", hasText(it)) }

            // Walk replay: replay of the uploaded walk, estimates from replay-eval, play advances.
            click("Open replay")
            val total = backend.contributions().size
            waitFor("replay points") { hasText("Point 1 / $total · held-out") }
            // onNode requires exactly one toggleable node; clicking it turns on the model
            // estimates.
            compose.onNode(isToggleable()).performClick()
            // The estimate is P1, where training took place, while the point is the held-out row
            // at P2, hence 3.3 m off.
            waitFor("model estimate") { hasText("Estimate: 35.180000, 33.380000 · off by 3.3 m") }
            assertTrue(backend.requests().contains("GET /v1/replay-eval"))
            // Playback moves forward because waitFor advances the Compose clock.
            compose.onNodeWithContentDescription("Play").performClick()
            waitFor("playhead advanced") { hasText("Point 2 / $total", substring = true) }
        }
    }

    @Test
    fun predictionIsClearedBy404ButKeptOnOtherErrors() {
        // One server contribution at 35.15, 33.35, heard on AP.
        seed(35.15 to 33.35)
        ApiKeyStore(app).setInferenceMode(true)
        val store = ViewModelStore()
        // The view model is built from a separate ViewModelStore with no activity; store.clear()
        // in finally ends it.
        val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[MapViewModel::class.java]
        try {
            fun locateCalls() = backend.requests().count { it == "POST /v1/locate" }
            // Emits a frame heard only on bssid, then advances the main looper 15 s so the model's
            // delayed work runs.
            fun pollWith(bssid: String) {
                ScannerState.frames.tryEmit(
                    ScanFrame(System.currentTimeMillis(), listOf(WifiObservation(bssid, -60, null, 1, 2412)), emptyList(), null),
                )
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            }
            pollWith(AP)
            waitFor("prediction") { model.currentPrediction.value != null }
            // The prediction is the seeded point, the only contribution on AP.
            assertEquals(35.15, model.currentPrediction.value!!.lat, 1e-9)

            // Every /locate call now answers 500.
            backend.failWith("/v1/locate", 500)
            pollWith(AP)
            waitFor("second /locate") { locateCalls() == 2 }
            // Gives the failed reply time to be handled before checking that the prediction was
            // kept.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30)); Thread.sleep(30) }
            assertNotNull("a 500 keeps the last prediction", model.currentPrediction.value)

            backend.clearFaults()
            // An access point the server has never seen, answered with 404.
            pollWith("de:ad:be:ef:00:00")
            waitFor("a 404 clears the prediction") { model.currentPrediction.value == null }
            // Exactly one call per poll: no retries.
            assertEquals(3, locateCalls())
        } finally {
            store.clear()
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Plays Android's part for WifiScanService: starts and stops it when the app asks. */
    private fun host() {
        val name = WifiScanService::class.java.name
        // Drains every start request, keeping only WifiScanService's. The first one builds and
        // creates the service; later ones deliver another command to the running controller.
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == name }.forEach {
            service = service?.startCommand(0, 2)
                ?: Robolectric.buildService(WifiScanService::class.java, it).create().startCommand(0, 1)
        }
        // toList drains every stop request before any() checks them, so no stale stop is left for
        // the next call.
        if (generateSequence { shadowOf(app).nextStoppedService }.toList().any { it.component?.className == name }) {
            service?.destroy()
            service = null
        }
    }

    private fun wifi(results: List<ScanResult>) =
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(results)

    /**
     * Fixes are 4 m accurate and stamped with both wall-clock and elapsed-realtime time.
     */
    private fun fix(lat: Double, lng: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 4f
                time = System.currentTimeMillis()
                // The location shadow spaces deliveries by this clock (min update interval).
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // Returns only once the fix has reached ScannerState.
        waitFor("fix relayed") { ScannerState.currentGps.value?.lat == lat }
    }

    /** Finish shows an indeterminate spinner while uploading, so frames are advanced by hand. */
    private fun finishAndWaitFor(text: String) {
        waitFor("'Finish'") { hasText("Finish") }
        // Turned off because, during the upload, waitFor advances the clock itself; finally turns
        // it back on even if the wait times out.
        compose.mainClock.autoAdvance = false
        try {
            compose.onNodeWithText("Finish").performClick()
            // Finish may start or stop the service, so host() is called here as well.
            host()
            waitFor(text, 20_000) { hasText(text) }
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    /**
     * Seeds through the app's own API client; each point's ts is one second after the previous
     * one.
     */
    private fun seed(vararg points: Pair<Double, Double>) = runBlocking(Dispatchers.IO) {
        val entries = points.mapIndexed { i, (lat, lng) ->
            val ts = Instant.ofEpochMilli(1_700_000_000_000L + i * 1_000L).toString()
            WireContributionEntry(
                ts = ts,
                scan = WireScan(ts, listOf(WireWifi(AP, -60, null, 1, 2412)), emptyList()),
                gps = WireGps(lat, lng, 5f),
            )
        }
        val response = ApiClientFactory.buildWith(backend.baseUrl, KEY)
            .submitContributions(WireContributionBatch(deviceId = "seed", contributions = entries))
        // Stops the test if the backend rejected the batch.
        check(response.isSuccessful)
    }

    private fun localRows() = runBlocking(Dispatchers.IO) { PoueniDatabase.get(app).localContributionDao().all() }

    private fun click(text: String) {
        waitFor("'$text'") { hasText(text) }
        val node = compose.onNodeWithText(text)
        // Home scrolls; the map's buttons and the wizard's have nothing to scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Any click may ask to start or stop the service.
        host()
    }

    private fun hasText(text: String, substring: Boolean = false) =
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The error message includes the last eight requests, to help explain a timeout.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${backend.requests().takeLast(8)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Compose effects (replay ticks) run on the test clock.
            compose.mainClock.advanceTimeBy(50)
            // Real time, for background HTTP and database work.
            Thread.sleep(20)
        }
    }

    private fun mapView(scenario: ActivityScenario<MainActivity>): MapView {
        // Depth-first search of the view tree, returning the first MapView found.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapView? = null
        scenario.onActivity { map = find(it.window.decorView) }
        // !! fails the test if the screen has no MapView.
        return map!!
    }

    /**
     * Looks up a marker by the id MapScreen gave it, such as "gps-current" or "server-<id>".
     */
    private fun marker(map: MapView, id: String) = map.overlays.filterIsInstance<Marker>().firstOrNull { it.id == id }

    /** The listener MapScreen set on the marker; osmdroid calls it when the marker is tapped. */
    private fun markerClickListener(marker: Marker) =
        Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
            .get(marker) as Marker.OnMarkerClickListener

    /** A real single tap on the map view; returns the lat/lng under it. */
    private fun tapMap(map: MapView, x: Float, y: Float): Pair<Double, Double> {
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The single tap is confirmed once the double-tap timeout has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Converts the tapped pixel back to map coordinates with the map's own projection.
        val point = map.projection.fromPixels(x.toInt(), y.toInt())
        return point.latitude to point.longitude
    }

    /** A slow one-finger drag of 120 px across the map, too slow to fling. */
    private fun dragMap(map: MapView) {
        // Twelve moves of 10 px, one every 100 ms, give 120 px over 1.2 s; the finger lifts at 1.3
        // s.
        val (x, y, t) = Triple(map.width / 2f, map.height / 3f, SystemClock.uptimeMillis())
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..12) map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, MotionEvent.ACTION_MOVE, x, y + i * 10, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1_300L, MotionEvent.ACTION_UP, x, y + 120, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private companion object {
        const val KEY = "map-test-key"
        const val AP = "aa:bb:cc:00:00:01"
        /**
         * A getter, so every use builds a new ScanResult.
         */
        val LAB: ScanResult get() = ShadowScanResult.newInstance("Lab", AP, "[WPA2]", -55, 2412)
        /**
         * G is 0.001° north and east of P1; P2 differs from P1 only in latitude.
         */
        const val G_LAT = 35.181
        const val G_LNG = 33.381
        const val P1_LAT = 35.18
        const val P1_LNG = 33.38
        const val P2_LAT = 35.18003
    }
}
