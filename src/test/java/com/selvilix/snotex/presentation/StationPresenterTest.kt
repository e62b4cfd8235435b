/*
 * Checks StationPresenter's list row for a station: the depth and elevation line, the 7-day trend
 * and change label, and the freshness line. Fresh data shows all of them. Stale data keeps the
 * depth but drops the trend and change and warns with its age. With no depth, the row says why and
 * warns only when a refresh failed.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.FreshnessLine
import com.selvilix.snotex.domain.FreshnessTone.NORMAL
import com.selvilix.snotex.domain.FreshnessTone.WARNING
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.domain.StationEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.OffsetDateTime

class StationPresenterTest {

    private fun row(entry: StationEntry) = StationPresenter.row(entry, CLOCK, US)

    @Test
    fun freshRowShowsWholeInchDepthWeeklyGainAndObservationTime() {
        // A depth of 42.0 in prints as a whole 42" and the elevation as 11,300'.
        val row = row(FRESH)
        assertEquals("42\" snow • 11,300'", row.depthLine)
        assertEquals(SnowTrend.RISING, row.trend)
        assertEquals("5.5\" last 7d", row.deltaLabel)
        assertEquals(FreshnessLine("Observed 8:00 AM MDT", NORMAL), row.freshness)
    }

    @Test
    fun staleRowWarnsWithItsAgeAndHidesTrendAndLoss() {
        val stale = FRESH.copy(
            // 8:00 AM MST on Mar 8: four days and three hours before now.
            latest = LatestDepth(30.0, day(8), OffsetDateTime.parse("2025-03-08T08:00-07:00"), ReadingSource.HOURLY),
            history = listOf(DepthObservation(day(1), 31.0), DepthObservation(day(8), 30.0)),
            lastRefreshFailure = RefreshFailure.Network,
            servedFromStaleCache = true,
        )
        val row = row(stale)
        // A depth of 30.0 prints as 30".
        assertEquals("30\" snow • 11,300'", row.depthLine)
        // Falling over the week, but old data with snow on the ground presents no trend.
        assertEquals(SnowTrend.UNKNOWN, row.trend)
        // A loss shows no change line.
        assertNull(row.deltaLabel)
        // The warning line joins the date, the age and two status notes with " · ".
        assertEquals(
            FreshnessLine("Observed Mar 8 · 4 days ago · source unreachable · couldn't update", WARNING),
            row.freshness,
        )
    }

    @Test
    fun rowsWithoutADepthSayWhyAndWarnOnlyAfterAFailure() {
        val bare = StationEntry(STATION)
        // With no depth and an HTTP failure, the depth line shows N/A, the failure text becomes a
        // warning, and there is no trend or change.
        val unavailable = row(bare.copy(lastRefreshFailure = RefreshFailure.Http(503)))
        assertEquals("Snow: N/A • 11,300'", unavailable.depthLine)
        assertEquals(FreshnessLine("Server returned HTTP 503", WARNING), unavailable.freshness)
        assertEquals(SnowTrend.UNKNOWN, unavailable.trend)
        assertNull(unavailable.deltaLabel)

        // A station that reports no depth says so and has no freshness line until a refresh fails.
        val notReported = bare.copy(depthNotReported = true)
        assertEquals("No snow depth reported • 11,300'", row(notReported).depthLine)
        assertNull(row(notReported).freshness)
        assertEquals(
            FreshnessLine("Can't reach the server", WARNING),
            row(notReported.copy(lastRefreshFailure = RefreshFailure.Network)).freshness,
        )

        // A missing elevation prints its own N/A; with no failure there is still no freshness
        // line.
        val notLoaded = row(bare.copy(station = STATION.copy(elevationFeet = null)))
        assertEquals("Snow: N/A • Elevation: N/A", notLoaded.depthLine)
        assertNull(notLoaded.freshness)
    }
}
