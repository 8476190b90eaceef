// Stand-in for Google Play services location (com.google.android.gms:play-services-location).
// The real fused client only forwards to the Google Play services app, which does not exist under
// Robolectric; this stand-in keeps just the members GpsCollector calls and hands them on to the
// platform LocationManager (GPS provider). Compiled as main source.
package com.google.android.gms.location

/**
 * How often and how precisely updates are wanted: every [intervalMillis], never faster than
 * [minUpdateIntervalMillis], at [priority].
 */
class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
) {
    /**
     * No range checks here; Play services rejects a negative interval.
     */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        // As in Play services, the fastest interval defaults to the interval itself.
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder =
            apply { minUpdateIntervalMillis = millis }

        /**
         * Accepted and ignored: the platform GPS provider only ever reports its own fixes, so
         * there is no coarser first fix to wait past.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setWaitForAccurateLocation(wait: Boolean): Builder = this

        fun build(): LocationRequest =
            LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}
