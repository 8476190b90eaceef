package com.zentato.poueni.ui.replay

/**
 * Pure, unit-testable replay logic: slider ⇄ route-index mapping, frame clamping,
 * the step-through sequence, and the cumulative path drawn up to the current frame.
 * No Android/Compose state.
 */
object WalkReplay {

    /** Clamp a frame [index] into the valid range for a route of [size] points; -1 for an empty route. */
    fun clampIndex(index: Int, size: Int): Int =
        if (size <= 0) -1 else index.coerceIn(0, size - 1)

    /** Slider [fraction] in 0f..1f → a route index; 0 for a single-point route, -1 for an empty one. */
    fun fractionToIndex(fraction: Float, size: Int): Int = when {
        // An empty route has no index at all, so callers must check for -1 before indexing.
        size <= 0 -> -1
        // With one point, size - 1 is zero, so every fraction maps to the only frame.
        size == 1 -> 0
        else -> Math.round(fraction.coerceIn(0f, 1f) * (size - 1)).coerceIn(0, size - 1)
    }

    /** Route [index] → slider fraction 0f..1f (0 for a route too short to scrub). */
    fun indexToFraction(index: Int, size: Int): Float =
        if (size <= 1) 0f else index.coerceIn(0, size - 1).toFloat() / (size - 1)

    /**
     * The next frame index in a step-through, or null when replay should stop
     * (route empty, or already at the last point). A negative [current]
     * (not started) yields frame 0.
     */
    fun nextIndex(current: Int, size: Int): Int? = when {
        // The empty check comes first so a negative current on an empty route stops rather than
        // yielding frame 0.
        size <= 0 -> null
        current < 0 -> 0
        // Returning null at the last point, not wrapping, is what ends an automatic step-through.
        current >= size - 1 -> null
        else -> current + 1
    }

    /** The cumulative path drawn up to and including [index] (empty when [index] < 0). */
    fun pathUpTo(points: List<ReplayPoint>, index: Int): List<ReplayPoint> =
        if (points.isEmpty() || index < 0) emptyList()
        else points.subList(0, index.coerceIn(0, points.size - 1) + 1)
}
