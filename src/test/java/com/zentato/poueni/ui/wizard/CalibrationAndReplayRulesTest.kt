/*
 * Feeds fixed numbers to summarize, the calibration score over locate outcomes with its 5 m gate,
 * and to WalkReplay's slider, index and path helpers. Each expected value can be worked by hand
 * from the inputs shown.
 */
package com.zentato.poueni.ui.wizard

import com.zentato.poueni.ui.replay.ReplayPoint
import com.zentato.poueni.ui.replay.WalkReplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the calibration score and the replay player rest on (plain JVM, no Android). */
class CalibrationAndReplayRulesTest {

    @Test
    fun summarizeInterpolatesPercentilesOverLocatedFixesAndAppliesTheGate() {
        val r = summarize(
            listOf(10.0, 2.0, 5.0, 1.0, 4.0).map { LocateOutcome.Error(it) } + LocateOutcome.NoNeighbours,
        )
        assertEquals(listOf(5, 1, 6), listOf(r.located, r.noNeighbours, r.total))
        assertEquals(4.0, r.medianM, 1e-9) // sorted 1, 2, 4, 5, 10
        assertEquals(8.0, r.p90M, 1e-9) // 5 + (10 - 5) * 0.6
        assertEquals(4, r.withinGate) // 5.0 itself is within the gate
        // 4 of the 5 located fixes lie within the gate; the NoNeighbours entry counts in the total
        // but not in the denominator, so 4 / 5 = 80.
        assertEquals(80, r.withinGatePct)
        assertTrue(r.passesGate)

        val even = summarize(listOf(LocateOutcome.Error(1.0), LocateOutcome.Error(3.0)))
        assertEquals(2.0, even.medianM, 1e-9)
        // With two values the 90th-percentile rank is (2 - 1) × 0.9 = 0.9, so 1 + (3 - 1) × 0.9 =
        // 2.8; the median is their midpoint.
        assertEquals(2.8, even.p90M, 1e-9)

        // The gate wants the median strictly under 5 m.
        val atGate = summarize(listOf(LocateOutcome.Error(5.0)))
        assertFalse(atGate.passesGate)
        // Every fix within the gate still fails, because the verdict rests on the median alone.
        assertEquals(100, atGate.withinGatePct)

        // Nothing located: the 0.0 median must not pass.
        val none = summarize(listOf(LocateOutcome.NoNeighbours))
        assertEquals(0, none.located)
        assertFalse(none.passesGate)
        // With nothing located the percentage is 0 rather than a division by zero.
        assertEquals(0, none.withinGatePct)
    }

    @Test
    fun walkReplayMapsSliderAndSteps() {
        // With 5 points the fraction is scaled by 4 and rounded: 0.6 gives 2.4, so 2, and 0.63
        // gives 2.52, so 3; values outside 0 to 1 clamp to the ends.
        assertEquals(listOf(0, 2, 2, 3, 4, 0, 4), listOf(0f, 0.5f, 0.6f, 0.63f, 1f, -1f, 1.5f).map { WalkReplay.fractionToIndex(it, 5) })
        assertEquals(0, WalkReplay.fractionToIndex(0.7f, 1))
        // An empty walk has no index, hence -1.
        assertEquals(-1, WalkReplay.fractionToIndex(0.5f, 0))
        assertEquals(0.5f, WalkReplay.indexToFraction(2, 5))
        // An index past the end is clamped to the last point, fraction 1.
        assertEquals(1f, WalkReplay.indexToFraction(9, 5))
        assertEquals(0f, WalkReplay.indexToFraction(0, 1))
        (0 until 10).forEach { assertEquals(it, WalkReplay.fractionToIndex(WalkReplay.indexToFraction(it, 10), 10)) }
        assertEquals(listOf(4, 0, -1), listOf(WalkReplay.clampIndex(7, 5), WalkReplay.clampIndex(-3, 5), WalkReplay.clampIndex(0, 0)))

        // Stepping from -1 starts at 0; null means the last point is reached or there is nothing
        // to play.
        assertEquals(0, WalkReplay.nextIndex(-1, 3))
        assertEquals(2, WalkReplay.nextIndex(1, 3))
        assertNull(WalkReplay.nextIndex(2, 3))
        assertNull(WalkReplay.nextIndex(-1, 0))

        val points = (1L..4L).map { ReplayPoint(it, "t$it", 35.0 + it, 33.0, heldOut = false, corrected = false) }
        // The path includes the point at the index: index 1 gives the first two points, an index
        // past the end gives all, and a negative one gives none.
        assertEquals(listOf(1L, 2L), WalkReplay.pathUpTo(points, 1).map { it.id })
        assertEquals(4, WalkReplay.pathUpTo(points, 99).size)
        assertTrue(WalkReplay.pathUpTo(points, -1).isEmpty())
    }
}
