/*
 * Holds a fixed catalogue of runtime permissions as AppPermission values and filters it by Android
 * API level. applicableFor keeps entries whose minSdk..maxSdk range contains the given level.
 * requiredFor narrows that result to entries with isRequired set, so callers can choose between
 * everything to ask for and what must be granted. Both default to the running device's level but
 * accept any number.
 */
package com.zentato.poueni.permissions

import android.Manifest
import android.os.Build

/**
 * The complete list of runtime permissions Poueni requests. Each entry
 * includes the rationale text shown to the user.
 */
object AppPermissions {

    val FineLocation = AppPermission(
        manifestName = Manifest.permission.ACCESS_FINE_LOCATION,
        displayName = "Precise location",
        rationale = "Tags your WiFi and cell scans with GPS coordinates while " +
            "you're war-walking, so the kNN model can learn where each " +
            "signal pattern occurs. Used only during active collection; " +
            "never sent without a contribution batch upload you initiated.",
    )

    /**
     * minSdk Q means applicableFor drops this entry on API 28 and below, while maxSdk keeps its
     * Int.MAX_VALUE default.
     */
    val BackgroundLocation = AppPermission(
        manifestName = Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        displayName = "Location while app is closed",
        rationale = "Lets the scanner keep collecting when your screen is off. " +
            "Without this, the scanner stops the moment you lock the phone — " +
            "which would interrupt a 30-minute walk into thirty 30-second walks.",
        minSdk = Build.VERSION_CODES.Q,
    )

    val NearbyWifiDevices = AppPermission(
        manifestName = Manifest.permission.NEARBY_WIFI_DEVICES,
        displayName = "Nearby WiFi devices",
        rationale = "Reads MAC addresses (BSSIDs) from the access points around you. " +
            "Required on Android 13+ in addition to location for any WiFi scan API.",
        minSdk = Build.VERSION_CODES.TIRAMISU,
    )

    val PostNotifications = AppPermission(
        manifestName = Manifest.permission.POST_NOTIFICATIONS,
        displayName = "Notifications",
        rationale = "Shows the \"Collecting nearby signals\" foreground-service " +
            "notification while you're walking. Android requires this " +
            "notification to keep the scanner running with the screen off; " +
            "without it the OS would kill the service.",
        minSdk = Build.VERSION_CODES.TIRAMISU,
    )

    /**
     * isRequired = false keeps this entry out of requiredFor, though applicableFor still returns
     * it at every level.
     */
    val ReadPhoneState = AppPermission(
        manifestName = Manifest.permission.READ_PHONE_STATE,
        displayName = "Read phone state",
        rationale = "Reads cell-tower IDs from your active SIM via TelephonyManager. " +
            "Used as a positioning hint when WiFi is sparse (outdoors, basements). " +
            "The app still works without it on WiFi-only setups.",
        isRequired = false,
    )

    /**
     * Both filters return entries in this list's order, since filter preserves element order.
     */
    val all: List<AppPermission> = listOf(
        FineLocation,
        BackgroundLocation,
        NearbyWifiDevices,
        PostNotifications,
        ReadPhoneState,
    )

    /**
     * The range is inclusive at both ends. On API 29, BackgroundLocation (minSdk Q = 29) is kept,
     * but NearbyWifiDevices and PostNotifications (TIRAMISU = 33) are dropped, leaving three
     * entries.
     */
    fun applicableFor(sdk: Int = Build.VERSION.SDK_INT): List<AppPermission> =
        all.filter { sdk in it.minSdk..it.maxSdk }

    /**
     * On API 33 this yields FineLocation, BackgroundLocation, NearbyWifiDevices and
     * PostNotifications; ReadPhoneState is filtered out here even though it is applicable.
     */
    fun requiredFor(sdk: Int = Build.VERSION.SDK_INT): List<AppPermission> =
        applicableFor(sdk).filter { it.isRequired }
}
