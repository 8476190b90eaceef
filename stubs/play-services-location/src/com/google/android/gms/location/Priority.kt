// Stand-in for Google Play services location (com.google.android.gms:play-services-location).
// The real fused client only forwards to the Google Play services app, which does not exist under
// Robolectric; this stand-in keeps just the members GpsCollector calls and hands them on to the
// platform LocationManager (GPS provider). Compiled as main source.
package com.google.android.gms.location

/** Request priorities; values match Play services and androidx LocationRequestCompat qualities. */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
