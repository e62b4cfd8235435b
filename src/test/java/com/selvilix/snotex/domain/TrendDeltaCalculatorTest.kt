/*
 * Checks the snow depth change over a window: by calendar day from daily observations, and by hour
 * from timestamped readings. Covers how a baseline is picked near the target, the result when no
 * baseline is close enough, and the quarter-inch band that sets the trend.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

class TrendDeltaCalculatorTest {

    private val latest = LocalDate.of(2025, 2, 20)
    private fun obs(daysBefore: Long, inches: Double) = DepthObservation(latest.minusDays(daysBefore), inches)

    /**
     * Noon at UTC-7; hourly readings are placed by how many minutes before it they were taken.
     */
    private val noon = OffsetDateTime.of(2025, 2, 20, 12, 0, 0, 0, ZoneOffset.ofHours(-7))
    private fun hourly(minutesBefore: Long, inches: Double) = HourlyDepthObservation(noon.minusMinutes(minutesBefore), inches)

    @Test
    fun trendOfUsesStrictQuarterInchBand() {
        // The trend is stable only while the change is strictly inside plus or minus 0.25.
        assertEquals(SnowTrend.STABLE, TrendDelta.trendOf(0.24))
        assertEquals(SnowTrend.STABLE, TrendDelta.trendOf(-0.24))
        assertEquals(SnowTrend.RISING, TrendDelta.trendOf(0.25))
        assertEquals(SnowTrend.FALLING, TrendDelta.trendOf(-0.25))
    }

    @Test
    fun deltaPairsLatestWithTargetDayAndLastSampleOfDayWins() {
        // The latest day has 50 then 47, and the later 47 wins. The day-7 target gives 40, so the
        // delta is 7.0. The day-8 reading is not used.
        val d = TrendDeltaCalculator.delta(listOf(obs(8, 38.0), obs(0, 50.0), obs(7, 40.0), obs(0, 47.0)))!!
        assertEquals(TrendDelta(7, latest, latest.minusDays(7), 47.0, 40.0), d)
        assertEquals(7.0, d.deltaInches, 1e-9)
        assertEquals("7d", d.displayWindowTitle)
        assertEquals(SnowTrend.RISING, d.trend)
    }

    @Test
    fun deltaTriesDayBeforeTargetThenDayAfter() {
        // Day 7 is missing, and day 8 is tried before day 6, so the baseline is day 8 and the
        // title reads 8d.
        val before = TrendDeltaCalculator.delta(listOf(obs(0, 30.0), obs(6, 31.0), obs(8, 32.0)))!!
        assertEquals(latest.minusDays(8), before.baselineDay)
        assertEquals("8d", before.displayWindowTitle)
        // With only day 6 available, span 6 gives 30 - 31 = -1, so the trend is falling.
        val after = TrendDeltaCalculator.delta(listOf(obs(0, 30.0), obs(6, 31.0)))!!
        assertEquals(6, after.spanDays)
        assertEquals(SnowTrend.FALLING, after.trend)
    }

    @Test
    fun deltaIsNullWithoutBaselineWithinOneDay() {
        // Days 5 and 9 are each two days from the target, so no baseline is found.
        assertNull(TrendDeltaCalculator.delta(listOf(obs(0, 30.0), obs(5, 31.0), obs(9, 32.0))))
        assertNull(TrendDeltaCalculator.delta(emptyList()))
    }

    @Test
    fun windowBelowOneIsOneDayAndNeverPairsLatestDayWithItself() {
        // A window of 0 acts as 1 day, and a second reading on the latest day is never its own
        // baseline.
        assertNull(TrendDeltaCalculator.delta(listOf(obs(0, 5.0), obs(0, 6.0)), windowDays = 0))
        val d = TrendDeltaCalculator.delta(listOf(obs(0, 5.0), obs(1, 6.0)), windowDays = 0)!!
        assertEquals(1, d.windowDays)
        assertEquals(latest.minusDays(1), d.baselineDay)
    }

    @Test
    fun hourlyPicksReadingClosestToAnchor() {
        // The anchor is 180 minutes back. The reading at 190 is 10 minutes off and the one at 160
        // is 20 minutes off, so 17 becomes the baseline and the delta is 20 - 17 = 3.
        val d = HourlyTrendDeltaCalculator.delta(listOf(hourly(160, 18.0), hourly(0, 20.0), hourly(190, 17.0)), 3)!!
        assertEquals(noon.minusMinutes(190), d.baselineAt)
        assertEquals(noon, d.latestAt)
        assertEquals(3.0, d.deltaInches, 1e-9)
        assertEquals(3, d.spanHours)
        assertEquals(3, d.windowHours)
    }

    @Test
    fun hourlyShiftsAnchorAnHourEarlierBeforeAnHourLater() {
        // Both readings are 60 minutes from the 180-minute anchor. The earlier anchor at 240 is
        // tried before 120 and matches exactly, giving span 4 and 20 - 22 = -2.
        val d = HourlyTrendDeltaCalculator.delta(listOf(hourly(0, 20.0), hourly(120, 21.0), hourly(240, 22.0)), 3)!!
        assertEquals(noon.minusHours(4), d.baselineAt)
        assertEquals(4, d.spanHours)
        assertEquals(SnowTrend.FALLING, d.trend)
    }

    @Test
    fun hourlyReadingExactlyHalfAnHourFromEveryAnchorDoesNotCount() {
        // 150 and 210 sit exactly 30 minutes from every anchor (120, 180 and 240), and that
        // distance does not count.
        assertNull(HourlyTrendDeltaCalculator.delta(listOf(hourly(0, 20.0), hourly(150, 21.0), hourly(210, 22.0)), 3))
        assertNull(HourlyTrendDeltaCalculator.delta(emptyList(), 3))
    }

    @Test
    fun hourlyWindowBelowOneIsOneHourAndLatestInstantIsNeverBaseline() {
        // A window of 0 searches one hour back yet reports windowHours as 0, unlike the daily
        // window, which reports 1.
        assertNull(HourlyTrendDeltaCalculator.delta(listOf(hourly(0, 20.0), hourly(0, 19.0)), 0))
        val d = HourlyTrendDeltaCalculator.delta(listOf(hourly(0, 20.0), hourly(60, 19.0)), 0)!!
        assertEquals(noon.minusHours(1), d.baselineAt)
        assertEquals(0, d.windowHours)
    }
}
