package com.zentato.poueni.presence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.zentato.poueni.api.ApiClientFactory
import com.zentato.poueni.api.ApiKeyStore
import com.zentato.poueni.api.WireDeviceEventRequest
import com.zentato.poueni.location.GpsFix
import com.zentato.poueni.scanning.ScannerState

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reports a `powering_off` device event when the phone is shutting down.
 *
 * The send runs on a background thread while `goAsync()` keeps the broadcast pending.
 *
 * Best-effort. If the network is already gone or the call hangs, the receiver still
 * finishes in a bounded window — we'd rather lose this signal than block shutdown.
 */
class ShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_SHUTDOWN) return
        val app = context.applicationContext
        // goAsync keeps the broadcast alive past onReceive so the background thread can finish the
        // send before shutdown proceeds.
        val pending = goAsync()
        Thread {
            try {
                val store = ApiKeyStore(app)
                // With no client configured the thread returns early, and finally still calls
                // finish.
                val api = ApiClientFactory.build(store) ?: return@Thread
                val gps: GpsFix? = ScannerState.currentGps.value
                val req = WireDeviceEventRequest(
                    deviceId = store.deviceId,
                    kind = "powering_off",
                    batteryPct = BatteryUtil.readPct(app),
                    lat = gps?.lat,
                    lng = gps?.lng,
                )
                runBlocking {
                    // The 2.5s cap bounds how long shutdown waits; on timeout the result is null
                    // and the event is dropped.
                    withTimeoutOrNull(SHUTDOWN_SEND_TIMEOUT_MS) {
                        // runCatching absorbs network errors so a failed send is silent instead of
                        // reaching the outer log.
                        runCatching { api.reportDeviceEvent(req) }
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "shutdown event error: ${e.javaClass.simpleName} ${e.message}")
            } finally {
                // finish must run on every path, including the early return, or the pending
                // broadcast is never released.
                pending.finish()
            }
        }.start()
    }

    companion object {
        private const val TAG = "ShutdownReceiver"
        private const val SHUTDOWN_SEND_TIMEOUT_MS = 2500L
    }
}
