// Stand-in for Google Play services location (com.google.android.gms:play-services-location).
// The real fused client only forwards to the Google Play services app, which does not exist under
// Robolectric; this stand-in keeps just the members GpsCollector calls and hands them on to the
// platform LocationManager (GPS provider). Compiled as main source.
package com.google.android.gms.location

import android.location.Location

/** One delivery of fixes, oldest first. */
class LocationResult(val locations: List<Location>)
