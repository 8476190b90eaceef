/*
 * Runs the scanning path under Robolectric in two ways: one test drives the real WifiScanService
 * with shadowed Wi-Fi, telephony and location managers and reads back the Room row, and the others
 * start a ContributionBuffer directly and push ScanFrames into ScannerState.frames. ScannerState
 * is shared across tests in the process, so its counters are read as deltas from their value at
 * the start of each test rather than as absolute numbers. Every wait goes through waitUntil, which
 * polls a condition while also draining the main looper.
 */
package com.zentato.poueni.scanning

import android.Manifest
import android.app.Notification
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.squareup.moshi.Moshi
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireContributionEntry
import com.zentato.poueni.local.buffer.ContributionBuffer
import com.zentato.poueni.local.db.LocalContribution
import com.zentato.poueni.local.db.PoueniDatabase
import com.zentato.poueni.location.GpsFix
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowScanResult

/**
 * Collecting fingerprints through the real WifiScanService and ContributionBuffer, then the
 * buffer's rules: the GPS pairing window, frames without GPS, pinned frames, pruning.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CollectionPipelineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access asks PoueniDatabase.get for the database instead of keeping one
     * reference for the life of the test.
     */
    private val db get() = PoueniDatabase.get(app)
    /**
     * Turns a row's scanJson back into the wire entry, so tests can check the fields that are sent
     * to the server.
     */
    private val entryAdapter = Moshi.Builder().build().adapter(WireContributionEntry::class.java)

    @Before
    fun setUp() {
        // Grants the location and nearby-Wi-Fi runtime permissions before any test starts
        // scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        // Held-out mode, the pin and the calibration session live outside this test, so they are
        // reset before each test; otherwise a pin left by an earlier test would decide where rows
        // are stored.
        ApiKeyStore(app).setHeldOutMode(false)
        ScannerState.clearPinnedHoldOut()
        ScannerState.calibrationSessionId = null
        // Empties every table, so counts and first/last row checks start from an empty buffer.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    @After
    fun tearDown() = ScannerState.clearPinnedHoldOut()

    @Test
    fun serviceStoresHashedWifiCellsAndGpsFixAsRoomRows() {
        // Held-out mode is on for this test only, so both the row and its JSON must carry heldOut
        // = true.
        ApiKeyStore(app).setHeldOutMode(true)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Two access points: a named one, whose SSID may appear only as a hash, and one with an
        // empty SSID, which must get a null ssidHash. 2437 MHz is 2.4 GHz channel 6, which is
        // checked below.
        shadowOf(wifi).setScanResults(
            listOf(
                ShadowScanResult.newInstance("CafeNet", "aa:bb:cc:00:00:01", "[WPA2]", -48, 2437),
                ShadowScanResult.newInstance("", "aa:bb:cc:00:00:02", "[ESS]", -71, 5180),
            ),
        )
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setNetworkOperatorName("Carrier One")
        // One registered LTE cell; its MCC, MNC, TAC, CI and RSRP must reach the stored JSON as
        // mcc, mnc, lac, cid and rsrp.
        shadowOf(telephony).setAllCellInfo(
            listOf(
                CellInfoLteBuilder.newBuilder()
                    .setRegistered(true)
                    .setCellIdentity(
                        CellIdentityLteBuilder.newBuilder().setMcc("280").setMnc("10").setTac(1234).setCi(56789).build(),
                    )
                    .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                    .build(),
            ),
        )

        // Home's start: the app asks for the service; here the test plays the host that starts it.
        WifiScanService.start(app, ScanMode.Training)
        // Builds the service from the intent that start() just sent, then runs create and
        // onStartCommand the way the system would.
        val service = Robolectric.buildService(WifiScanService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(ScannerState.isRunning.value)
        assertEquals(
            "Collecting nearby signals",
            shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
        )

        // Enables the GPS provider and delivers one fix, accurate to 4 m and stamped with the
        // current time, so it falls inside the buffer's pairing window around the scan.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 35.17
                longitude = 33.36
                accuracy = 4f
                time = System.currentTimeMillis()
            },
        )
        // The first scan step runs one SCAN_INTERVAL_MS after start.
        val row = waitForRows(1, timeoutMs = 20_000).first()

        // The row's GPS columns hold the simulated fix unchanged, and heldOut follows the mode set
        // at the top of the test.
        assertEquals(35.17, row.gpsLat, 0.0)
        assertEquals(33.36, row.gpsLng, 0.0)
        assertEquals(4f, row.gpsAccuracyM)
        assertTrue(row.heldOut)
        assertFalse("raw SSID must never be stored", row.scanJson.contains("CafeNet"))
        // The !! makes a row whose JSON cannot be parsed fail the test.
        val entry = entryAdapter.fromJson(row.scanJson)!!
        assertTrue(entry.heldOut)
        assertEquals(35.17, entry.gps!!.lat, 0.0)
        val ap = entry.scan.wifi.single { it.bssid == "aa:bb:cc:00:00:01" }
        // The expected hash is computed here with MessageDigest rather than with
        // WifiObservation.hashSsid, so the test checks the format itself: lowercase SHA-256 hex
        // cut to SSID_HASH_HEX_CHARS characters.
        assertEquals(sha256Hex("CafeNet").take(WifiObservation.SSID_HASH_HEX_CHARS), ap.ssidHash)
        assertEquals(6, ap.channel)
        assertEquals(-48, ap.rssi)
        // The access point with an empty SSID is stored with no hash at all.
        assertNull(entry.scan.wifi.single { it.bssid == "aa:bb:cc:00:00:02" }.ssidHash)
        val cell = entry.scan.cell.single()
        // The five numbers are compared as one list, so a failure shows all of them together; lac
        // carries the LTE TAC.
        assertEquals(listOf(280, 10, 1234, 56789, -95), listOf(cell.mcc, cell.mnc, cell.lac, cell.cid, cell.rsrp))
        assertEquals("Carrier One", cell.carrier)
        // Both access points are counted, including the one without an SSID.
        assertEquals(2, ScannerState.lastWifiCount.value)

        // stop() only sends the request, which the shadow records; destroy() then runs the
        // teardown that must reset isRunning and currentGps.
        WifiScanService.stop(app)
        assertNotNull(shadowOf(app).nextStoppedService)
        service.destroy()
        assertFalse(ScannerState.isRunning.value)
        assertNull(ScannerState.currentGps.value)
    }

    @Test
    fun onlyFramesWithAFixWithin30sAreStoredTheRestCountAsDropped() = withBuffer {
        // A fixed timestamp; only the offsets from it matter for the 30 s window.
        val ts = 1_700_000_000_000L
        val recorded = ScannerState.recorded.value
        val dropped = ScannerState.droppedNoGps.value
        // The fix is exactly 30 000 ms before the frame, which is still inside the window, so the
        // frame is stored.
        emit(frame(ts, fix(ts - 30_000)))
        // The fix is 30 001 ms after the frame, so the window applies in both directions and 1 ms
        // past it drops the frame.
        emit(frame(ts + 1, fix(ts + 1 + 30_001)))
        // A frame with no fix at all is dropped as well.
        emit(frame(ts + 2, null))
        // Waits until all three frames are counted, whatever the outcome, before checking how they
        // split.
        waitUntil { ScannerState.recorded.value + ScannerState.droppedNoGps.value == recorded + dropped + 3 }

        assertEquals(recorded + 1, ScannerState.recorded.value)
        assertEquals(dropped + 2, ScannerState.droppedNoGps.value)
        // Only the first frame reached the table.
        assertEquals(listOf(ts), rows().map { it.ts })
    }

    @Test
    fun pinnedFramesAreStoredAtThePinAsHeldOutWithOrWithoutGps() = withBuffer {
        val pinned = ScannerState.pinnedRecorded.value
        // With a pin set, frames are stored at these coordinates whether or not they carry a fix.
        ScannerState.setPinnedHoldOut(35.101, 33.202)
        val now = System.currentTimeMillis()
        // One frame with a fix and one without; both must be stored.
        emit(frame(now, fix(now)))
        emit(frame(now + 1, null))
        // The pinned counter rises after each insert, so once it has risen twice both rows are stored.
        waitUntil { ScannerState.pinnedRecorded.value == pinned + 2 }

        // Each row's GPS columns hold the pin, not the frame's fix (35.0, 33.0). In the JSON, gps
        // is null and the pin appears under pinned, so the row does not carry the frame's own fix.
        rows().forEach {
            assertEquals(35.101, it.gpsLat, 0.0)
            assertEquals(33.202, it.gpsLng, 0.0)
            assertTrue(it.heldOut)
            val entry = entryAdapter.fromJson(it.scanJson)!!
            assertNull(entry.gps)
            assertEquals(35.101, entry.pinned!!.lat, 0.0)
            assertTrue(entry.heldOut)
        }
        // Exactly the two emitted frames are stored, with no extra row for the fix.
        assertEquals(2, count())
    }

    @Test
    fun storingPastMaxRowsDropsTheOldestBatch() = withBuffer {
        // Fills the table to exactly MAX_ROWS in one raw-SQL transaction. ts and createdAt both
        // run from 1 to MAX_ROWS, so the oldest rows can be told apart afterwards.
        runBlocking(Dispatchers.IO) {
            val sql = db.openHelper.writableDatabase
            sql.beginTransaction()
            try {
                // Each row has an empty JSON object, zero coordinates, 5 m accuracy, and is
                // neither uploaded nor held out.
                val insert = sql.compileStatement(
                    "INSERT INTO local_contributions (ts, scanJson, gpsLat, gpsLng, gpsAccuracyM, uploaded, createdAt, heldOut) " +
                        "VALUES (?, '{}', 0, 0, 5, 0, ?, 0)",
                )
                for (i in 1..ContributionBuffer.MAX_ROWS) {
                    insert.bindLong(1, i.toLong())
                    insert.bindLong(2, i.toLong())
                    insert.executeInsert()
                }
                sql.setTransactionSuccessful()
            } finally {
                sql.endTransaction()
            }
        }
        val now = System.currentTimeMillis()
        // This insert takes the table past MAX_ROWS, which must delete the PRUNE_BATCH oldest
        // rows. For example, with MAX_ROWS 1000 and PRUNE_BATCH 100, 1000 + 1 − 100 = 901 rows
        // remain.
        emit(frame(now, fix(now)))
        waitUntil { count() == ContributionBuffer.MAX_ROWS + 1 - ContributionBuffer.PRUNE_BATCH }

        val left = rows()
        // Rows with createdAt 1..PRUNE_BATCH are gone, so the first row left has PRUNE_BATCH + 1.
        // The check expects all() to list the oldest row first and the new frame last.
        assertEquals(ContributionBuffer.PRUNE_BATCH + 1L, left.first().createdAt)
        assertEquals(now, left.last().ts)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun withBuffer(block: suspend () -> Unit) {
        // Records the subscriber count before start. Waiting for it to rise means the buffer is
        // collecting before block emits anything, and comparing against the earlier count allows
        // for collectors that were already attached.
        val buffer = ContributionBuffer(app)
        val subscribers = ScannerState.frames.subscriptionCount.value
        buffer.start()
        try {
            waitUntil { ScannerState.frames.subscriptionCount.value > subscribers }
            runBlocking { block() }
        } finally {
            // Stops the buffer even when block fails, so no collector is left behind for later
            // tests.
            buffer.stop()
        }
    }

    /**
     * emit suspends instead of dropping the frame when the flow cannot take it at once.
     */
    private suspend fun emit(frame: ScanFrame) = ScannerState.frames.emit(frame)

    /**
     * A frame with one hashed Wi-Fi observation, no cells, and an optional fix.
     */
    private fun frame(ts: Long, gps: GpsFix?) = ScanFrame(
        ts = ts,
        wifi = listOf(WifiObservation("aa:bb:cc:00:00:09", -60, WifiObservation.hashSsid("Lab"), 1, 2412)),
        cell = emptyList(),
        gps = gps,
    )

    /**
     * The coordinates differ from the pin used in the pinned test, so a row stored at the fix can
     * be told apart from one stored at the pin.
     */
    private fun fix(ts: Long) = GpsFix(lat = 35.0, lng = 33.0, accuracyM = 6f, ts = ts)

    /**
     * Runs the DAO call on Dispatchers.IO and blocks, so the test thread gets the result directly.
     */
    private fun rows(): List<LocalContribution> = runBlocking(Dispatchers.IO) { db.localContributionDao().all() }

    private fun count(): Int = runBlocking(Dispatchers.IO) { db.localContributionDao().count() }

    /**
     * Returns every row once at least n exist.
     */
    private fun waitForRows(n: Int, timeoutMs: Long = 10_000): List<LocalContribution> {
        waitUntil(timeoutMs) { count() >= n }
        return rows()
    }

    /** Polls [condition], letting main-looper work (location callbacks) run between polls. */
    private fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Each round advances the main looper by 20 ms of shadow time, which delivers location
        // callbacks, and then sleeps 20 ms of real time while the buffer writes on other threads.
        // check throws once the real-time deadline has passed.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
