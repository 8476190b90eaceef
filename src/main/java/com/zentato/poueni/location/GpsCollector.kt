/*
 * Streams high-accuracy fused location updates and publishes each fix no coarser than
 * MAX_ACCURACY_M to the latest StateFlow. start checks the fine-location permission and registers
 * a callback, which it keeps in callback, and that field also marks the collector as running. stop
 * unregisters the callback and clears the field so that start can run again. Rejected fixes leave
 * latest unchanged, so it holds the last accepted fix, or null until one arrives.
 */
package com.zentato.poueni.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thin wrapper over Play Services fused location.
 *
 * Gates fixes with `accuracy <= MAX_ACCURACY_M` — anything coarser is dropped before it
 * reaches the StateFlow, so observers never see a bad fix.
 */
class GpsCollector(private val context: Context) {

    companion object {
        private const val TAG = "GpsCollector"
        /**
         * Updates are requested about every 2 s but may arrive as often as every 1 s when fixes
         * are available sooner.
         */
        const val INTERVAL_MS = 2_000L
        const val MIN_INTERVAL_MS = 1_000L
        const val MAX_ACCURACY_M = 20.0f
    }

    private val client = LocationServices.getFusedLocationProviderClient(context)
    private val latestFlow = MutableStateFlow<GpsFix?>(null)
    val latest: StateFlow<GpsFix?> = latestFlow.asStateFlow()

    /**
     * Non-null while a request is registered, and start uses it as the running flag.
     */
    private var callback: LocationCallback? = null

    /**
     * Start streaming fused location updates. Idempotent — calling start() while already
     * running is a no-op.
     */
    @SuppressLint("MissingPermission") // Guarded by hasPermission() before call.
    fun start() {
        if (callback != null) {
            Log.d(TAG, "start() called while already running; ignored")
            return
        }
        if (!hasPermission()) {
            Log.w(TAG, "ACCESS_FINE_LOCATION not granted; GPS will not start")
            return
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(MIN_INTERVAL_MS)
            .setWaitForAccurateLocation(false)
            .build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (loc in result.locations) {
                    acceptOrReject(loc)
                }
            }
        }
        callback = cb
        try {
            // The main looper runs onLocationResult, so latestFlow is written on the main thread.
            client.requestLocationUpdates(request, cb, Looper.getMainLooper())
            Log.d(TAG, "GPS updates requested at ${INTERVAL_MS}ms; max accuracy ${MAX_ACCURACY_M}m")
        } catch (sec: SecurityException) {
            Log.w(TAG, "requestLocationUpdates denied: ${sec.message}")
            // Clearing the field lets a later start() try again.
            callback = null
        }
    }

    fun stop() {
        callback?.let { cb ->
            runCatching { client.removeLocationUpdates(cb) }
                .onFailure { Log.w(TAG, "removeLocationUpdates failed: ${it.message}") }
        }
        // The field is cleared even if removal failed, so start() can register again.
        callback = null
        Log.d(TAG, "GPS updates stopped")
    }

    private fun acceptOrReject(loc: Location) {
        // A fix of 25 m is dropped and one of exactly 20 m is kept, since the limit is inclusive.
        // A location with no accuracy is always dropped.
        if (!loc.hasAccuracy() || loc.accuracy > MAX_ACCURACY_M) {
            return
        }
        latestFlow.value = GpsFix(
            lat = loc.latitude,
            lng = loc.longitude,
            accuracyM = loc.accuracy,
            ts = loc.time,
        )
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
