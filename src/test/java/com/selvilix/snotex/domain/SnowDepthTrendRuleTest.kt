/*
 * Checks how a computed snow trend is changed for display when the depth shows as zero, is
 * missing, or comes from a stale observation. Also checks the rounding rules those decisions rest
 * on.
 */
package com.selvilix.snotex.domain

import com.selvilix.snotex.domain.SnowDepthTrendRule.presentedTrend
import com.selvilix.snotex.domain.SnowTrend.FALLING
import com.selvilix.snotex.domain.SnowTrend.RISING
import com.selvilix.snotex.domain.SnowTrend.STABLE
import com.selvilix.snotex.domain.SnowTrend.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SnowDepthTrendRuleTest {

    @Test
    fun displaysAsZeroRoundsHalfToEven() {
        // 0.5 and -0.5 round half to even to 0, while -0.6 rounds to -1.
        assertTrue(SnowDepthTrendRule.displaysAsZero(0.5))
        assertTrue(SnowDepthTrendRule.displaysAsZero(-0.5))
        assertFalse(SnowDepthTrendRule.displaysAsZero(-0.6))
    }

    @Test
    fun noiseIsJudgedOnTheChangeRoundedToTenths() {
        // The change is rounded to tenths first: -1.04 becomes -1.0 and counts as noise, while
        // -1.06 becomes -1.1 and does not.
        assertFalse(SnowDepthTrendRule.isBeyondBareGroundNoise(-1.0))
        assertFalse(SnowDepthTrendRule.isBeyondBareGroundNoise(-1.04))
        assertTrue(SnowDepthTrendRule.isBeyondBareGroundNoise(-1.06))
    }

    @Test
    fun zeroDepthFallsOnlyOnADropBeyondNoise() {
        // A depth of 0.3 shows as zero, so the computed trend is replaced. It becomes FALLING on a
        // drop beyond noise, and STABLE otherwise, including when the change is missing.
        assertEquals(FALLING, presentedTrend(STABLE, 0.3, -1.5))
        assertEquals(STABLE, presentedTrend(FALLING, 0.3, -0.8))
        assertEquals(STABLE, presentedTrend(RISING, 0.0, null))
    }

    @Test
    fun nonZeroDepthKeepsComputedTrend() {
        assertEquals(FALLING, presentedTrend(FALLING, 12.0, -0.2))
    }

    @Test
    fun missingDepthTurnsOnlyFallingIntoUnknown() {
        // A missing depth turns FALLING into UNKNOWN but leaves RISING as it is.
        assertEquals(UNKNOWN, presentedTrend(FALLING, null, -3.0))
        assertEquals(RISING, presentedTrend(RISING, null, 2.0))
    }

    @Test
    fun staleObservationIsStableOnlyAtZeroWithoutDrop() {
        // For a stale observation, only a zero depth with no drop beyond noise gives STABLE. A
        // real drop, a non-zero depth or a missing depth gives UNKNOWN.
        assertEquals(STABLE, presentedTrend(RISING, 0.2, 0.0, observationIsStale = true))
        assertEquals(UNKNOWN, presentedTrend(STABLE, 0.0, -2.0, observationIsStale = true))
        assertEquals(UNKNOWN, presentedTrend(STABLE, 10.0, null, observationIsStale = true))
        assertEquals(UNKNOWN, presentedTrend(RISING, null, null, observationIsStale = true))
    }
}
