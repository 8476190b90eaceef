package com.zentato.poueni.api

import com.zentato.poueni.scanning.ScanFrame
import java.time.Instant

/**
 * Build the wire contribution entry for an observer row (only SSID hashes are shipped, no raw SSIDs).
 * Returns `null` when no GPS fix is attached (passive mode without location).
 *
 * GPS-pairing guard: a frame whose [gps] timestamp is more than [GPS_PAIR_WINDOW_MS] from [now]
 * is treated as carrying no location, so a stale fix is never shipped as this scan's coordinate.
 *
 * @param heldOut marks this contribution as part of the held-out validation slice.
 * @param sessionId per-scan ID linking an observer-only row to its point contribution; null = none.
 */
fun ScanFrame.toContributionEntry(
    now: Long = ts,
    heldOut: Boolean = false,
    sessionId: String? = null,
): WireContributionEntry? {
    // Copied to a local so the null check smart-casts; the property itself cannot be smart-cast.
    val fix = gps
    // abs() makes the window symmetric: a fix up to 30 s before or after the scan pairs, so now =
    // 100_000 accepts fix.ts from 70_000 to 130_000 and drops anything further.
    if (fix == null || kotlin.math.abs(now - fix.ts) > GPS_PAIR_WINDOW_MS) return null
    // Scan time is rendered as an ISO-8601 UTC instant, e.g. 0 ms becomes 1970-01-01T00:00:00Z,
    // and shared by ts and the nested scan.
    val scan = toWireScan(Instant.ofEpochMilli(ts).toString())
    return WireContributionEntry(
        ts = scan.ts, scan = scan,
        gps = WireGps(lat = fix.lat, lng = fix.lng, accuracyM = fix.accuracyM, source = fix.source),
        heldOut = heldOut,
        sessionId = sessionId,
    )
}

/** Maximum distance (ms) between a frame's scan time and its GPS fix time for the two to be
 *  shipped as a spatial pair. */
const val GPS_PAIR_WINDOW_MS = 30_000L

/**
 * Build a `pinned` wire contribution: one observation batch at a single fixed coordinate the user
 * chose. Unlike [toContributionEntry] the coordinate is supplied as [pinLat]/[pinLng] and no GPS
 * fix is attached. Defaults heldOut to true.
 *
 * @param heldOut marks this contribution as part of the held-out validation slice.
 * @param sessionId per-scan ID linking an observer-only row to its point contribution; null = none.
 */
fun ScanFrame.toPinnedContributionEntry(
    pinLat: Double,
    pinLng: Double,
    heldOut: Boolean = true,
    sessionId: String? = null,
): WireContributionEntry {
    // No GPS window check here: the pinned coordinate replaces the fix, so a frame without gps
    // still yields an entry.
    val scan = toWireScan(Instant.ofEpochMilli(ts).toString())
    return WireContributionEntry(
        ts = scan.ts, scan = scan,
        pinned = WirePinned(lat = pinLat, lng = pinLng),
        heldOut = heldOut,
        sessionId = sessionId,
    )
}

private fun ScanFrame.toWireScan(tsIso: String): WireScan {
    // Only the SSID hash is copied per access point; the raw SSID never reaches the wire model.
    val wireWifi = wifi.map {
        WireWifi(bssid = it.bssid, rssi = it.rssi, ssidHash = it.ssidHash, channel = it.channel, freqMhz = it.freqMhz)
    }
    val wireCells = cell.map {
        WireCell(
            mcc = it.mcc, mnc = it.mnc, lac = it.lac, cid = it.cid,
            rsrp = it.rsrp, radio = it.radio, carrier = it.carrier,
            serving = it.serving, timingAdvance = it.timingAdvance, rsrq = it.rsrq,
        )
    }
    return WireScan(ts = tsIso, wifi = wireWifi, cell = wireCells)
}
