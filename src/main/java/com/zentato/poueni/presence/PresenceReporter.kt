package com.zentato.poueni.presence

import android.content.Context
import android.util.Log

import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireCell
import com.zentato.poueni.api.WireDeviceEventRequest
import com.zentato.poueni.api.WireLocateCommand
import com.zentato.poueni.api.WireLocateRequest
import com.zentato.poueni.api.WireLocateScan
import com.zentato.poueni.api.WirePresenceGps
import com.zentato.poueni.api.WirePresenceMl
import com.zentato.poueni.api.WirePresenceRequest
import com.zentato.poueni.api.WireWifi
import com.zentato.poueni.scanning.ScanFrame
import com.zentato.poueni.scanning.ScannerState

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/** Periodically polls the server's locate command and sends presence beacons while one is needed. */
class PresenceReporter(private val appContext: Context) {
    private companion object {
        const val TAG = "PresenceReporter"
        // How often to re-poll the locate command when no beacon is due.
        const val IDLE_POLL_MS = 5_000L
        const val LOW_BATTERY_PCT = 15
        const val BATTERY_RECOVER_PCT = 25
    }

    /**
     * SupervisorJob keeps the frame collector and the poll loop independent, so a failure in one
     * child does not cancel the other. IO dispatcher because every cycle does blocking network
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val simMonitor = SimMonitor(appContext, ApiKeyStore(appContext))
    private val lastFrame = MutableStateFlow<ScanFrame?>(null)

    fun start() {
        // Caches the latest scan frame so inferFromScan can read it at any time without waiting
        // for a new frame.
        scope.launch { ScannerState.frames.collect { lastFrame.value = it } }
        scope.launch {
            while (isActive) {
                // Recompute every cycle so a changed interval takes effect on the
                // very next beacon — no service restart needed.
                val store = ApiKeyStore(appContext)
                // Seconds to milliseconds, e.g. 60 s becomes 60_000 ms. It is read from the store
                // every cycle.
                val intervalMs = store.presenceIntervalSeconds * 1000L
                // Null covers no client, an HTTP error or an exception. In each case active and
                // lostActive are false, and the Lost-Mode and alarm states below are left
                // unchanged.
                val command = fetchCommand(store)
                val active = command?.active == true
                val lostActive = command?.lostModeActive == true

                // Reflect the server's locate state on the persistent notification.
                LocateNotification.setActive(appContext, active)
                // "Ring my phone" trigger from the portal. Edge-detected: fires once
                // per request timestamp, is age-checked (RingDecision) so an old
                // leftover doesn't ring repeatedly, and the timestamp is recorded even
                // when stale so it's never retried.
                handleRing(store, command?.ringRequestedAt)
                handleLock(store, command?.lockRequestedAt)
                handleWipe(store, command?.wipeRequestedAt)

                // Drive Lost-Mode and the alarm from the server's command.
                if (command != null) {
                    LostModeController.setActive(appContext, command.lostModeActive, command.lostMessage)
                    AlarmPlayer.setActive(appContext, command.alarmActive)
                }

                // Tell the portal if the SIM was swapped/removed/SIM-less.
                reportSimChangeIfAny(store)

                // Ultra Battery Saver: warn the owner when battery's critical and
                // force one final beacon with the last-known location.
                reportLowBatteryIfNeeded(store)

                // Beacon when live-location / active-locate / lost mode needs the map
                // refreshed, then wait the user interval. Otherwise skip the beacon
                // and poll again shortly.
                if (store.liveLocationMode || active || lostActive) {
                    try {
                        reportOnce(store)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Log.w(TAG, "Presence cycle error: ${t.javaClass.simpleName} ${t.message}")
                    }
                    delay(intervalMs)
                } else {
                    delay(IDLE_POLL_MS)
                }
            }
        }
    }

    private suspend fun fetchCommand(
        store: ApiKeyStore,
    ): WireLocateCommand? {
        // A null client means no API client could be built from the store, so there is nothing to
        // poll.
        val api = ApiClientFactory.build(store) ?: return null
        return try {
            val resp = api.locateCommand(store.deviceId)
            if (resp.isSuccessful) resp.body() else null
        } catch (t: Throwable) {
            Log.w(TAG, "locate-command poll error: ${t.javaClass.simpleName} ${t.message}")
            null
        }
    }

    /**
     * Wipe and lock/ring use the same pattern: a blank or already-handled timestamp returns at
     * once, so a command only acts when its timestamp changes. An old timestamp is still recorded,
     * so it never fires later.
     */
    private fun handleWipe(store: ApiKeyStore, wipeRequestedAt: String?) {
        val ts = wipeRequestedAt?.takeIf { it.isNotBlank() } ?: return
        if (ts == store.lastHandledWipeAt) return
        val fresh = RingDecision.isFresh(ts, System.currentTimeMillis())
        // Record the timestamp before wiping so the same command can't fire twice.
        store.lastHandledWipeAt = ts
        if (fresh) LockController.wipe(appContext)
    }

    private fun handleLock(store: ApiKeyStore, lockRequestedAt: String?) {
        val ts = lockRequestedAt?.takeIf { it.isNotBlank() } ?: return
        if (ts == store.lastHandledLockAt) return
        val fresh = RingDecision.isFresh(ts, System.currentTimeMillis())
        // Lock runs before the timestamp is saved. If lock throws, the timestamp stays unrecorded
        // and the next poll tries again. Wipe saves first for the opposite reason.
        if (fresh) {
            try {
                LockController.lock(appContext)
            } catch (t: Throwable) {
                Log.w(TAG, "lock error: ${t.javaClass.simpleName} ${t.message}")
                return
            }
        }
        store.lastHandledLockAt = ts // mark seen once handled — no repeat
    }

    private fun handleRing(store: ApiKeyStore, ringRequestedAt: String?) {
        val ts = ringRequestedAt?.takeIf { it.isNotBlank() } ?: return
        if (ts == store.lastHandledRingAt) return
        val fresh = RingDecision.isFresh(ts, System.currentTimeMillis())
        if (fresh) RingPlayer.ring(appContext)
        store.lastHandledRingAt = ts // mark seen regardless — no repeat
    }

    private suspend fun reportSimChangeIfAny(store: ApiKeyStore) {
        // Any exception from detectChange is treated the same as "no change".
        val change = runCatching { simMonitor.detectChange() }.getOrNull() ?: return
        val api = ApiClientFactory.build(store) ?: return
        try {
            api.reportSimChange(change)
        } catch (t: Throwable) {
            Log.w(TAG, "sim-change report error: ${t.javaClass.simpleName} ${t.message}")
        }
    }

    private suspend fun reportOnce(store: ApiKeyStore) {
        val api = ApiClientFactory.build(store) ?: return
        val deviceId = store.deviceId
        // Reads the current GPS value without waiting, so it may be null.
        val gps = ScannerState.currentGps.value?.let {
            WirePresenceGps(it.lat, it.lng, it.accuracyM)
        }
        // This may make a network call even when GPS is present. The request carries both values
        // when both exist.
        val ml = inferFromScan(store)
        // Without GPS or an ML estimate there's no position to report; skip this
        // beacon. The next cycle retries once we have a position.
        if (gps == null && ml == null) {
            Log.d(TAG, "No GPS and no ML estimate this cycle — skipping beacon")
            return
        }
        val req = WirePresenceRequest(
            deviceId = deviceId,
            gps = gps,
            mlEstimate = ml,
            batteryPct = readBatteryPct(),
        )
        try {
            val resp = api.reportPresence(req)
            if (!resp.isSuccessful) {
                Log.w(TAG, "Presence POST HTTP ${resp.code()}")
            }
        } catch (t: Throwable) {
            // Stay service-resilient: log and wait for the next cycle.
            Log.w(TAG, "Presence POST error: ${t.javaClass.simpleName} ${t.message}")
        }
    }

    private fun readBatteryPct(): Int? = BatteryUtil.readPct(appContext)

    /**
     * Ultra Battery Saver: when the battery is at or below LOW_BATTERY_PCT,
     * push one final beacon and send a single low_battery device-event with
     * the last-known GPS position (or the Wi-Fi ML estimate as a fallback
     * when no GPS fix is cached). Re-arms at ≥BATTERY_RECOVER_PCT.
     */
    private suspend fun reportLowBatteryIfNeeded(store: ApiKeyStore) {
        val pct = readBatteryPct() ?: return
        // Above 15%: only the re-arm check below runs, and nothing is sent.
        if (pct > LOW_BATTERY_PCT) {
            // Hysteresis: the alert is sent at 15% or below and is only re-armed at 25% or above.
            // Between 16% and 24% the flag stays as it is, so a battery hovering near 15% does not
            // send repeated low_battery events.
            if (pct >= BATTERY_RECOVER_PCT && store.lowBatteryAlerted) {
                store.lowBatteryAlerted = false
            }
            return
        }
        if (store.lowBatteryAlerted) return // already alerted since the last recovery
        val api = ApiClientFactory.build(store) ?: return
        val gps = ScannerState.currentGps.value
        // ML inference is a network call, so it only runs when no GPS fix is cached. Its position
        // is the fallback for the event's lat and lng.
        val ml = if (gps == null) inferFromScan(store) else null
        val lat = gps?.lat ?: ml?.lat
        val lng = gps?.lng ?: ml?.lng
        // One last position beacon (best-effort — the event below is sent
        // regardless of its success).
        try { reportOnce(store) } catch (_: Throwable) {}
        try {
            api.reportDeviceEvent(
                WireDeviceEventRequest(
                    deviceId = store.deviceId,
                    kind = "low_battery",
                    batteryPct = pct,
                    lat = lat,
                    lng = lng,
                ),
            )
        } catch (t: Throwable) {
            Log.w(TAG, "low-battery event error: ${t.javaClass.simpleName} ${t.message}")
        }
        // Set even when the event send failed, so each drop below the threshold gives at most one
        // attempt until recovery.
        store.lowBatteryAlerted = true
    }

    /**
     * Run the locate inference on the last scan frame and hand back an ML
     * estimate. Returns null if not enrolled, no Wi-Fi or cell data in the
     * frame, network error, or an unsuccessful response.
     */
    private suspend fun inferFromScan(store: ApiKeyStore): WirePresenceMl? {
        val frame = lastFrame.value ?: return null
        // A frame with neither Wi-Fi nor cell entries gives the locate call nothing to work from,
        // so no request is made.
        if (frame.wifi.isEmpty() && frame.cell.isEmpty()) return null
        val api = ApiClientFactory.build(store) ?: return null
        val req = WireLocateRequest(
            scan = WireLocateScan(
                ts = Instant.ofEpochMilli(frame.ts).toString(),
                wifi = frame.wifi.map {
                    WireWifi(
                        bssid = it.bssid,
                        rssi = it.rssi,
                        ssidHash = it.ssidHash,
                        channel = it.channel,
                        freqMhz = it.freqMhz,
                    )
                },
                cell = frame.cell.map {
                    WireCell(
                        mcc = it.mcc,
                        mnc = it.mnc,
                        lac = it.lac,
                        cid = it.cid,
                        rsrp = it.rsrp,
                        radio = it.radio,
                    )
                },
            ),
        )
        return try {
            val resp = api.locate(req)
            // A non-2xx response or an empty body yields no estimate rather than an error.
            if (!resp.isSuccessful) return null
            val body = resp.body() ?: return null
            WirePresenceMl(lat = body.lat, lng = body.lng, confidence = body.confidence)
        } catch (_: Throwable) {
            null
        }
    }
}
