package com.zentato.poueni.presence

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireLocateCommand
import com.zentato.poueni.location.GpsFix
import com.zentato.poueni.scanning.ScannerState
import com.zentato.poueni.stubs.backend.BackendStandIn
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Find my device and the shutdown event: the [PresenceReporter] loop that PoueniApp starts at app start,
 * pointed at the backend stand-in through [ApiKeyStore], and [ShutdownReceiver]. The loop keeps
 * its real timing (the shortest interval, 5 s), so the rule tests wait for its polls of the
 * stand-in rather than driving a cycle by hand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FindMyDeviceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ApiKeyStore(app)
    private val backend = BackendStandIn(KEY)
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val keyguard = app.getSystemService(KeyguardManager::class.java)!!
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        backend.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, PoueniDeviceAdminReceiver::class.java))
        // The phone has an alarm sound; every player made for it is kept to see whether it plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        battery(80)
        deviceId = store.deviceId
        store.presenceIntervalSeconds = 5
        store.setBaseUrl(backend.baseUrl)
        store.setApiKey(KEY) // from its next poll on, the running loop talks to the stand-in
    }

    @After
    fun tearDown() {
        backend.stop()
        ScannerState.setCurrentGps(null)
        RingPlayer.stop(app)
    }

    /** Find my device: a beacon carries the GPS fix; a fresh ring plays until Stop; a fresh lock locks. */
    @Test
    fun loopBeaconsFixRingsUntilStopAndLocks() {
        store.liveLocationMode = true
        ScannerState.setCurrentGps(GpsFix(48.8566, 2.3522, 7f, System.currentTimeMillis()))
        val now = iso(System.currentTimeMillis())
        backend.setLocateCommand(deviceId, WireLocateCommand(active = true, ringRequestedAt = now, lockRequestedAt = now))

        waitFor("beacon, ring and lock") {
            backend.presenceReports().isNotEmpty() && ringNotification() != null && keyguard.isDeviceLocked
        }
        val report = backend.presenceReports().first()
        assertEquals(deviceId, report["deviceId"])
        assertEquals(mapOf("lat" to 48.8566, "lng" to 2.3522, "accuracyM" to 7.0), report["gps"])
        assertEquals(80.0, report["batteryPct"])
        assertTrue(players.any { it.state == ShadowMediaPlayer.State.STARTED })
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))

        ringNotification()!!.actions.single { it.title == "Stop" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ringNotification())
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    /** Shutdown event: the shutdown broadcast posts powering_off with the battery level and last fix. */
    @Test
    fun shutdownPostsPoweringOffWithBatteryLevel() {
        battery(42)
        ScannerState.setCurrentGps(GpsFix(48.1, 2.1, 9f, System.currentTimeMillis()))
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        waitFor("powering_off") { backend.deviceEvents().isNotEmpty() }
        assertEquals(
            listOf(mapOf("deviceId" to deviceId, "kind" to "powering_off", "batteryPct" to 42.0, "lat" to 48.1, "lng" to 2.1)),
            backend.deviceEvents(),
        )
    }

    /** A ring already handled and a lock from an hour ago do nothing; the old lock is recorded. */
    @Test
    fun repeatedOrStaleCommandDoesNotAct() {
        val now = iso(System.currentTimeMillis())
        val hourAgo = iso(System.currentTimeMillis() - 3_600_000L)
        store.lastHandledRingAt = now
        backend.setLocateCommand(deviceId, WireLocateCommand(active = false, ringRequestedAt = now, lockRequestedAt = hourAgo))
        awaitPolls(2)
        assertNull(ringNotification())
        assertTrue(players.isEmpty())
        assertFalse(keyguard.isDeviceLocked)
        assertEquals(hourAgo, store.lastHandledLockAt)
    }

    /** A lock the system refuses is left unrecorded for the next poll, and the loop keeps polling. */
    @Test
    @Config(shadows = [RefusingLockShadow::class])
    fun refusedLockIsRetriedAndTheLoopGoesOn() {
        backend.setLocateCommand(deviceId, WireLocateCommand(active = false, lockRequestedAt = iso(System.currentTimeMillis())))
        awaitPolls(3)
        assertNull(store.lastHandledLockAt)
    }

    /** One low_battery event at or below 15 % (with the last fix); re-armed at 25 %, not at 20 %. */
    @Test
    fun lowBatteryEventOnceAndRearmedOnlyAt25() {
        ScannerState.setCurrentGps(GpsFix(48.2, 2.2, 6f, System.currentTimeMillis()))
        battery(12)
        awaitPolls(3)
        assertEquals(listOf(listOf(12.0, 48.2, 2.2)), lowBatteryEvents().map { listOf(it["batteryPct"], it["lat"], it["lng"]) })
        battery(20)
        awaitPolls(2)
        assertTrue(store.lowBatteryAlerted)
        battery(25)
        awaitPolls(2)
        battery(9)
        awaitPolls(2)
        assertEquals(listOf(12.0, 9.0), lowBatteryEvents().map { it["batteryPct"] })
    }

    /** The first SIM reading is only a baseline; pulling the SIM is then reported once. */
    @Test
    fun simChangeReportedOnceAfterBaseline() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimOperator("20801")
        telephony.setSimOperatorName("Orange")
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        awaitPolls(2)
        assertEquals(emptyList<Map<*, *>>(), backend.simChanges())
        assertEquals("20801|Orange|present", store.lastSimIdentity)

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        awaitPolls(3)
        val change = backend.simChanges().single()
        assertEquals(listOf(deviceId, "Orange (20801)", null, "absent"),
            listOf(change["deviceId"], change["previousOperator"], change["currentOperator"], change["simState"]))
    }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    /** The level the system's sticky battery broadcast reports. */
    @Suppress("DEPRECATION")
    private fun battery(pct: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pct).putExtra(BatteryManager.EXTRA_SCALE, 100),
    )

    private fun lowBatteryEvents() = backend.deviceEvents().filter { it["kind"] == "low_battery" }

    private fun ringNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Poueni is ringing this device" }

    private fun polls() = backend.requests().count { it.endsWith("/locate-command") }

    /**
     * Waits for [n] more polls of the locate command. The first poll after a change sees all of
     * it, and its cycle ends before the next poll, so n = 2 covers one whole cycle after a change
     * and n = 3 a repeat of it.
     */
    private fun awaitPolls(n: Int) {
        val target = polls() + n
        waitFor("$n more polls", n * 10_000L) { polls() >= target }
    }

    private fun waitFor(what: String, timeoutMs: Long = 30_000L, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private companion object {
        const val KEY = "pk_find_my_device"
    }
}

/** The system refusing lockNow, as it does for an admin without the force-lock policy. */
@Implements(DevicePolicyManager::class)
class RefusingLockShadow : ShadowDevicePolicyManager() {
    @Implementation
    override fun lockNow(): Unit = throw SecurityException("force-lock policy not granted")
}
