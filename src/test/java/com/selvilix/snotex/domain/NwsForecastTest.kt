/*
 * Tests the pure helpers that work over parsed weather.gov forecasts: picking the current and
 * upcoming hourly periods, choosing a display zone, and trimming and grouping seven-day periods
 * into local calendar days. Every instant is built from a fixed base, so each assertion's minute
 * offsets can be traced directly. Zone choice falls back from the document's zone id to the
 * caller's fallback and then to a period's UTC offset.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

class NwsForecastTest {

    private val base = Instant.parse("2025-01-15T18:00:00Z")
    private val denver = ZoneId.of("America/Denver")

    /**
     * An hourly period from base plus fromMinutes to base plus toMinutes. label keeps periods with
     * equal times distinct, and offset is a UTC offset in seconds.
     */
    private fun hourly(fromMinutes: Long, toMinutes: Long, label: String = "p$fromMinutes", offset: Int? = null) =
        NwsHourlyPeriod(
            base.plus(Duration.ofMinutes(fromMinutes)), base.plus(Duration.ofMinutes(toMinutes)),
            null, null, null, null, label, null, null, null, offset,
        )

    private fun sevenDay(name: String, startIso: String, endIso: String, isDaytime: Boolean?) =
        NwsSevenDayPeriod(name, Instant.parse(startIso), Instant.parse(endIso), isDaytime, null, null, null, null, null, null, null)

    @Test
    fun currentPeriodIsHalfOpenAndLatestStartWins() {
        val long = hourly(0, 180)
        val first = hourly(0, 60)
        val second = hourly(60, 120)
        val periods = listOf(long, first, second)
        // At minute 60, first has ended because ends are exclusive. Both long and second contain
        // that time, and second wins because it starts later.
        assertEquals(second, NwsForecastSelection.currentPeriod(periods, base.plus(Duration.ofMinutes(60))))
        // At minute 150, only long (0 to 180) covers the time.
        assertEquals(long, NwsForecastSelection.currentPeriod(periods, base.plus(Duration.ofMinutes(150))))
        // Minute 180 is long's end, which is excluded.
        assertNull(NwsForecastSelection.currentPeriod(periods, base.plus(Duration.ofMinutes(180))))
    }

    @Test
    fun upcomingIsStrictlyAfterNowSortedOnePerStartAndLimited() {
        val early = hourly(60, 120, "early")
        val late = hourly(60, 120, "late")
        val periods = listOf(hourly(180, 240), early, late, hourly(120, 180), hourly(30, 90))
        // now is minute 30, so the 30–90 period starts at now, not after it, and is left out.
        // early and late share a start, and only early, listed first, is kept. The limit of 2 cuts
        // the period at 180.
        assertEquals(listOf(early, hourly(120, 180)), NwsForecastSelection.upcoming(periods, base.plus(Duration.ofMinutes(30)), 2))
        assertTrue(NwsForecastSelection.upcoming(periods, base, 0).isEmpty())
    }

    @Test
    fun currentZonePrefersDocumentIdThenFallbackThenValidOffset() {
        val now = base.plus(Duration.ofMinutes(90))
        val current = hourly(60, 120, offset = -25200)
        val periods = listOf(hourly(0, 60), current)
        fun doc(zone: String?) = NwsForecastDocument(periods, fetchedAt = base, issuedAt = base.minusSeconds(600), timeZoneId = zone)
        // A valid document zone id beats the fallback, and the issued and fetched times pass
        // through unchanged.
        assertEquals(
            NwsCurrentForecast(current, base.minusSeconds(600), base, denver, isStale = true),
            NwsForecastSelection.current(doc("America/Denver"), now, isStale = true, fallbackZone = ZoneOffset.UTC),
        )
        // An id that does not parse falls back to the supplied zone.
        assertEquals(ZoneOffset.UTC, NwsForecastSelection.current(doc("Not/AZone"), now, false, ZoneOffset.UTC)?.zone)
        // A blank id with no fallback uses the current period's offset: -25200 seconds is -07:00.
        assertEquals(ZoneOffset.ofHours(-7), NwsForecastSelection.current(doc(" "), now, false)?.zone)
        // One second before any period starts there is no current period, so the result is null.
        assertNull(NwsForecastSelection.current(doc(null), base.minusSeconds(1), false))
        // 64800 seconds is +18:00, the largest offset java.time accepts; 64801 is out of range and
        // gives null.
        assertEquals(ZoneOffset.ofHours(18), NwsForecastSelection.displayZone(null, 64800))
        assertNull(NwsForecastSelection.displayZone("bogus", 64801))
    }

    @Test
    fun sevenDayDocumentZoneFallsBackInOrder() {
        // Seven-day documents use the same order: zone id, then fallback, then the first period's
        // offset.
        fun doc(zone: String?) = NwsSevenDayDocument(emptyList(), base, null, zone, firstOffsetSeconds = -25200)
        assertEquals(denver, doc("America/Denver").zone(ZoneOffset.UTC))
        assertEquals(ZoneOffset.UTC, doc(null).zone(ZoneOffset.UTC))
        assertEquals(ZoneOffset.ofHours(-7), doc("").zone())
    }

    @Test
    fun remainingDropsEndedPeriodsSortsAndKeepsOnePerStart() {
        val now = Instant.parse("2025-01-15T13:00:00Z")
        val ended = sevenDay("Overnight", "2025-01-15T07:00:00Z", "2025-01-15T13:00:00Z", false)
        val today = sevenDay("Today", "2025-01-15T13:00:00Z", "2025-01-16T01:00:00Z", true)
        val todayAgain = today.copy(name = "Today again")
        val tonight = sevenDay("Tonight", "2025-01-16T01:00:00Z", "2025-01-16T13:00:00Z", false)
        // ended finishes exactly at now and is dropped. todayAgain shares today's start and is
        // dropped as well, leaving the periods in start order.
        assertEquals(listOf(today, tonight), NwsSevenDayGrouping.remaining(listOf(tonight, ended, today, todayAgain), now))
    }

    @Test
    fun daysGroupByLocalDateWithOvernightDaytimeAndNightLegs() {
        val overnight = sevenDay("Overnight", "2025-01-15T07:00:00Z", "2025-01-15T13:00:00Z", false)
        val today = sevenDay("Today", "2025-01-15T13:00:00Z", "2025-01-16T01:00:00Z", true)
        val tonight = sevenDay("Tonight", "2025-01-16T01:00:00Z", "2025-01-16T13:00:00Z", false)
        val thursday = sevenDay("Thursday", "2025-01-16T13:00:00Z", "2025-01-17T01:00:00Z", true)
        // In Denver (-07:00), 07:00Z is midnight on Jan 15 and 01:00Z on the 16th is 18:00 on the
        // 15th, so Overnight, Today and Tonight all fall on Jan 15. Thursday starts at 06:00 on
        // Jan 16.
        assertEquals(
            listOf(
                NwsForecastDay(LocalDate.of(2025, 1, 15), listOf(overnight, today, tonight), overnight, today, tonight),
                NwsForecastDay(LocalDate.of(2025, 1, 16), listOf(thursday), null, thursday, null),
            ),
            NwsSevenDayGrouping.days(listOf(thursday, tonight, today, overnight), denver),
        )
    }

    @Test
    fun dayWithoutDaytimeLegSplitsNightsAtNoonAndLeavesUnflaggedUnclassified() {
        val early = sevenDay("Early", "2025-01-15T09:00:00Z", "2025-01-15T15:00:00Z", false)
        val unflagged = sevenDay("Midday", "2025-01-15T19:00:00Z", "2025-01-15T22:00:00Z", null)
        val evening = sevenDay("Evening", "2025-01-16T03:00:00Z", "2025-01-16T09:00:00Z", false)
        // In local time, Early runs 02:00–08:00 and Evening starts at 20:00. With no daytime leg,
        // the night period before noon becomes the overnight lead and the one after noon becomes
        // the night. Midday, with null isDaytime, is left unclassified.
        val day = NwsSevenDayGrouping.days(listOf(evening, unflagged, early), denver).single()
        assertEquals(early, day.overnightLead)
        assertNull(day.daytime)
        assertEquals(evening, day.night)
        assertEquals(listOf(unflagged), day.unclassified)
    }
}
