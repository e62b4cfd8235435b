/*
 * Fixes how ObservationFreshness classifies a reading's age and how FreshnessLinePresenter turns a
 * reading into a one-line label with a tone. With a timestamp, age is counted in whole elapsed
 * 24-hour days; with only a date, it is counted in calendar days before today. In both cases three
 * days or more is stale. Future readings clamp to zero, and a missing reading is Unknown rather
 * than stale.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

class ObservationFreshnessTest {

    private val now = Instant.parse("2025-03-12T18:00:00Z")
    private val today = LocalDate.of(2025, 3, 12)
    /**
     * Fixed -07:00 offset for observation times, which puts now at 11:00 local on Mar 12.
     */
    private val mountain = ZoneOffset.ofHours(-7)

    private fun hoursAgo(hours: Long) = OffsetDateTime.ofInstant(now.minus(Duration.ofHours(hours)), mountain)

    @Test
    fun timestampCountsWholeElapsedDaysAndClampsFutureToZero() {
        // 71 hours is 2 whole days and still Current; 72 hours is 3 days and Stale.
        assertEquals(ObservationFreshness.Current(2), ObservationFreshness.evaluate(LatestDepth(1.0, today, hoursAgo(71)), now, today))
        val stale = ObservationFreshness.evaluate(LatestDepth(1.0, today, hoursAgo(72)), now, today)
        assertEquals(ObservationFreshness.Stale(3), stale)
        assertTrue(stale.isStale)
        // A reading five hours in the future clamps to 0 days.
        assertEquals(ObservationFreshness.Current(0), ObservationFreshness.evaluate(LatestDepth(1.0, today, hoursAgo(-5)), now, today))
    }

    @Test
    fun withoutTimestampCountsCalendarDaysAndClampsFutureToZero() {
        // Without a timestamp, a date 3 calendar days before today gives Stale(3).
        assertEquals(ObservationFreshness.Stale(3), ObservationFreshness.evaluate(LatestDepth(1.0, today.minusDays(3)), now, today))
        // Two-argument overload that takes only a date.
        assertEquals(ObservationFreshness.Current(1), ObservationFreshness.evaluate(today.minusDays(1), today))
        assertEquals(ObservationFreshness.Current(0), ObservationFreshness.evaluate(today.plusDays(2), today))
    }

    @Test
    fun missingReadingIsUnknownAndNotStale() {
        // The cast selects the LatestDepth overload rather than the LocalDate one, since null fits
        // both.
        val unknown = ObservationFreshness.evaluate(null as LatestDepth?, now, today)
        assertEquals(ObservationFreshness.Unknown, unknown)
        assertFalse(unknown.isStale)
        assertEquals(ObservationFreshness.Unknown, ObservationFreshness.evaluate(null as LocalDate?, today))
    }

    @Test
    fun currentLineShowsClockTimeAndDailyNoteAloneKeepsNormalTone() {
        // 08:05 today at -07:00, which the US locale prints as GMT-7. A daily source adds a note
        // but keeps the normal tone.
        val latest = LatestDepth(20.0, today, OffsetDateTime.of(2025, 3, 12, 8, 5, 0, 0, mountain), ReadingSource.DAILY)
        assertEquals(
            FreshnessLine("Observed 8:05 AM GMT-7 · daily value", FreshnessTone.NORMAL),
            FreshnessLinePresenter.line(latest, now, today, null, lastRefreshFailed = false, locale = Locale.US),
        )
    }

    @Test
    fun staleLineNamesStationDayAndAgeWithNotesInFixedOrder() {
        val withTime = LatestDepth(5.0, today, OffsetDateTime.of(2025, 3, 3, 23, 30, 0, 0, mountain))
        // Mar 3 23:30 at -07:00 is Mar 4 06:30 in the station zone, UTC, so the line shows Mar 4.
        // The elapsed 8 days 11.5 hours counts as 8 days, which is stale and warns, and no clock
        // time is shown.
        assertEquals(
            FreshnessLine("Observed Mar 4 · 8 days ago", FreshnessTone.WARNING),
            FreshnessLinePresenter.line(withTime, now, today, ZoneId.of("UTC"), lastRefreshFailed = false, locale = Locale.US),
        )
        val dateOnly = LatestDepth(5.0, LocalDate.of(2025, 3, 3), source = ReadingSource.DAILY)
        // A date-only reading 9 calendar days old; the notes follow the age in a fixed order.
        assertEquals(
            "Observed Mar 3 · 9 days ago · daily value · source unreachable · couldn't update · no newer depth reported",
            FreshnessLinePresenter.line(
                dateOnly, now, today, null, lastRefreshFailed = true, locale = Locale.US,
                noNewerDepth = true, sourceUnreachable = true,
            )?.text,
        )
    }

    @Test
    fun dateOnlyLineSaysTodayYesterdayOrDateAndFailureWarns() {
        // Date-only overload: today and yesterday are named, and a failed refresh adds couldn't
        // update and raises the tone to a warning.
        assertEquals(FreshnessLine("Observed today", FreshnessTone.NORMAL), FreshnessLinePresenter.line(today, today, false, Locale.US))
        assertEquals(
            FreshnessLine("Observed yesterday · couldn't update", FreshnessTone.WARNING),
            FreshnessLinePresenter.line(today.minusDays(1), today, true, Locale.US),
        )
        // Two days back shows the date itself.
        assertEquals("Observed Mar 10", FreshnessLinePresenter.line(today.minusDays(2), today, false, Locale.US)?.text)
        // No date gives no line.
        assertNull(FreshnessLinePresenter.line(null, today, false, Locale.US))
    }
}
