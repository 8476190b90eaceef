// Stand-in for Google Play services location (com.google.android.gms:play-services-location).
// The real fused client only forwards to the Google Play services app, which does not exist under
// Robolectric; this stand-in keeps just the members GpsCollector calls and hands them on to the
// platform LocationManager (GPS provider). Compiled as main source.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat

/**
 * Forwards each callback's request to the platform GPS provider and each fix back as a
 * [LocationResult]. Without location permission the platform throws SecurityException, as the
 * real client does.
 */
class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The platform listener registered for each callback, so it can be removed again. */
    private val listeners = mutableMapOf<LocationCallback, LocationListenerCompat>()

    /**
     * Returns nothing in this stub, unlike Play services, which returns a Task.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(
        request: LocationRequest,
        callback: LocationCallback,
        looper: Looper,
    ) {
        val platformRequest = LocationRequestCompat.Builder(request.intervalMillis)
            .setQuality(request.priority)
            .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
            .build()
        val listener = LocationListenerCompat { location ->
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        LocationManagerCompat.requestLocationUpdates(
            locationManager,
            LocationManager.GPS_PROVIDER,
            platformRequest,
            listener,
            looper,
        )
        // Kept only once the platform accepted it, so a refused request leaves nothing behind.
        synchronized(listeners) { listeners[callback] = listener }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        val listener = synchronized(listeners) { listeners.remove(callback) } ?: return
        LocationManagerCompat.removeUpdates(locationManager, listener)
    }
}
