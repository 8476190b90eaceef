package com.zentato.poueni.ui.wizard

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val EARTH_RADIUS_M = 6_371_000.0

/** Great-circle distance between two lat/lng points, in metres (haversine). */
fun haversineMetres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Differences are taken before converting to radians; longitude wrap across ±180 is not
    // handled, so such pairs measure the long way round.
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2) * sin(dLng / 2)
    // atan2 stays stable when a rounds slightly above 1 for near-antipodal points, where asin
    // would fail.
    return EARTH_RADIUS_M * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/** Gate threshold in metres: a validation fix at or under this distance counts as within the gate. */
private const val GATE_M = 5.0
private const val P90 = 0.9

/** Linear-interpolated percentile over an already-sorted ascending list. */
private fun percentile(sortedAsc: List<Double>, q: Double): Double {
    // An empty list yields 0.0, so callers must check located before trusting the percentile.
    if (sortedAsc.isEmpty()) return 0.0
    if (sortedAsc.size == 1) return sortedAsc[0]
    // Example: five values at q=0.9 gives pos 3.6, so the result is 60% of the way from index 3 to
    // index 4.
    val pos = q * (sortedAsc.size - 1)
    val lo = pos.toInt()
    val hi = (lo + 1).coerceAtMost(sortedAsc.size - 1)
    val frac = pos - lo
    return sortedAsc[lo] + (sortedAsc[hi] - sortedAsc[lo]) * frac
}

/** Summarises a validation run. Median/p90 are computed over the successful fixes only. */
fun summarize(outcomes: List<LocateOutcome>): CalibrationResult {
    // Sorting here is required because percentile assumes ascending input.
    val errors = outcomes.filterIsInstance<LocateOutcome.Error>().map { it.metres }.sorted()
    // Uses <=, while passesGate compares the median with strict <.
    val withinGate = errors.count { it <= GATE_M }
    val noFix = outcomes.count { it is LocateOutcome.NoNeighbours }
    return CalibrationResult(
        located = errors.size,
        noNeighbours = noFix,
        medianM = percentile(errors, 0.5),
        p90M = percentile(errors, P90),
        withinGate = withinGate,
    )
}
