/*
 * Checks how StationDetailPresenter builds the station detail model from a StationEntry. The model
 * holds daily change and trend rows, the latest-reading rows, the chart message, the reason and
 * text shown when there is nothing to show, and an hourly panel for a chosen window. The helpers
 * fix the clock and locale, and panel insists that a panel exists. The tests walk the presenter's
 * ordered choices: which baseline a change uses, which empty reason wins, and which notices the
 * hourly panel joins into one message.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.HourlyDepthObservation
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.StationEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StationDetailPresenterTest {

    /**
     * Builds the model at CLOCK with US formatting; the device is online unless stated.
     */
    private fun model(entry: StationEntry, offline: Boolean = false) =
        StationDetailPresenter.model(entry, offline, CLOCK, US)

    /**
     * Returns the hourly panel for the window; the !! makes a null panel throw, which fails the
     * test.
     */
    private fun panel(entry: StationEntry, window: HistoryWindow, offline: Boolean = false) =
        model(entry, offline).hourlyPanel(window)!!

    /**
     * Gives the message and warning flag of the 24-hour panel, the pair most hourly tests compare.
     */
    private fun notice(entry: StationEntry, offline: Boolean = false) =
        panel(entry, HistoryWindow.HOURS_24, offline).let { it.message to it.isWarning }

    @Test
    fun changeRowsUseTheNearestBaselineAndNameTheTrend() {
        val entry = StationEntry(
            station = STATION,
            latest = LatestDepth(45.5, day(12), source = ReadingSource.DAILY),
            history = listOf(DepthObservation(day(4), 48.0), DepthObservation(day(8), 47.0)),
        )
        // 48.0 on Mar 4 down to 45.5 on Mar 12 gives -2.5 in over 8 days.
        val model = model(entry)
        // No reading on Mar 5, so the day before it anchors an 8-day change.
        assertEquals(
            listOf(DetailRow("Change over 8 days", "-2.5 in", "Mar 4 → Mar 12"), DetailRow("Trend", "Falling")),
            model.changeRows,
        )
        // The last latest row dates the reading, calls it today and names its daily source.
        assertEquals(DetailRow("Observed", "Mar 12, 2025", "today · daily value"), model.latestRows.last())
        assertEquals("CO • 11,300 ft", model.subtitle)
        assertNull(model.chartMessage)

        // With only a latest reading there is no baseline, so the change row keeps the 7-day label
        // and shows a dash.
        val single = StationEntry(STATION, latest = LatestDepth(45.5, day(12)))
        assertEquals(
            listOf(DetailRow("Change over 7 days", "—", "Not enough history"), DetailRow("Trend", "Unknown")),
            model(single).changeRows,
        )
        assertEquals("Only one reading is available so far.", model(single).chartMessage)
        // Being offline changes the chart message for the same single reading.
        assertEquals("Offline. No cached history yet.", model(single, offline = true).chartMessage)
    }

    @Test
    fun stationWithNothingToShowExplainsWhyInPriorityOrder() {
        val bare = StationEntry(STATION)
        val network = bare.copy(lastRefreshFailure = RefreshFailure.Network)
        fun empty(entry: StationEntry, offline: Boolean) = model(entry, offline).let { it.emptyReason to it.emptyMessage }

        // A station that reports no depth wins over both being offline and a network failure.
        assertEquals(
            DetailEmptyReason.NO_DEPTH_REPORTED to MissingDataText.NO_DEPTH_EXPLANATION,
            empty(network.copy(depthNotReported = true), true),
        )
        // A network failure while offline reports being offline; the same failure online reports
        // the service as unreachable.
        assertEquals(DetailEmptyReason.OFFLINE to MissingDataText.OFFLINE_NOTHING_CACHED, empty(network, true))
        assertEquals(
            DetailEmptyReason.SERVICE_UNREACHABLE to MissingDataText.SERVICE_UNREACHABLE_NOTHING_CACHED,
            empty(network, false),
        )
        // A non-network failure keeps its own wording even offline.
        assertEquals(
            DetailEmptyReason.SERVER_ERROR to "The server returned an error for this station (HTTP 500). Pull down to try again.",
            empty(bare.copy(lastRefreshFailure = RefreshFailure.Http(500)), true),
        )
        // With no failure and nothing cached, the detail is still loading.
        assertEquals(DetailEmptyReason.LOADING to "Loading…", empty(bare, false))
    }

    @Test
    fun hourlyPanelWithoutAChartSaysWhatHappenedToTheReadings() {
        val base = StationEntry(STATION, latest = LatestDepth(41.0, day(12)))
        // With no fetch and no failure the panel is loading, with no warning; being offline turns
        // it into a warning that nothing is saved.
        assertEquals(HourlyText.LOADING to false, notice(base))
        assertEquals(HourlyText.OFFLINE_NONE_SAVED to true, notice(base, offline = true))
        assertEquals(
            "Couldn't load hourly readings: Can't reach the server. Pull down to try again." to true,
            notice(base.copy(hourlyFailure = RefreshFailure.Network)),
        )
        // A missing hourly route has its own warning.
        assertEquals(HourlyText.ROUTE_UNAVAILABLE to true, notice(base.copy(hourlyRouteUnavailable = true)))

        val fetched = base.copy(hourlyFetchedAt = NOW)
        // A completed fetch with no readings is a plain note, not a warning. A later failure puts
        // the failure text in front of the note and makes it a warning.
        assertEquals(HourlyText.NONE_IN_72_HOURS to false, notice(fetched))
        assertEquals(
            "Couldn't update hourly readings: Server returned HTTP 502. Showing the saved ones. " +
                HourlyText.NONE_IN_72_HOURS to true,
            notice(fetched.copy(hourlyFailure = RefreshFailure.Http(502))),
        )
        // With no readings there are no change rows at all.
        assertEquals(emptyList<DetailRow>(), panel(fetched, HistoryWindow.HOURS_48).changeRows)
    }

    @Test
    fun hourlyChangeRowsSpanTheWindowOrSayWhyNoBaselineExists() {
        // Newest reading 6:00 AM yesterday, 30 hours before now; the download reaches back 72 hours.
        val newest = mdt("2025-03-11T06:00")
        val entry = StationEntry(
            station = STATION,
            latest = LatestDepth(41.5, day(11), newest, ReadingSource.HOURLY),
            history = listOf(DepthObservation(day(11), 41.5)),
            hourlyHistory = listOf(HourlyDepthObservation(newest.minusHours(24), 40.0), HourlyDepthObservation(newest, 41.5)),
            hourlyFetchedAt = NOW,
        )
        // The 24-hour baseline is 6 AM on Mar 10: 41.5 minus 40.0 gives +1.5 in, Rising, and no
        // message.
        val day = panel(entry, HistoryWindow.HOURS_24)
        assertNull(day.message)
        val rise = DetailRow("Change over 24 hours", "+1.5 in", "Mar 10, 6 AM → Mar 11, 6 AM MDT")
        assertEquals(listOf(rise, DetailRow("Trend", "Rising")), day.changeRows)
        // The 48-hour baseline would sit 30 + 48 = 78 hours before now, past the 72 hours
        // downloaded, so the row says the data does not reach that far back.
        val early = DetailRow("Change over 48 hours", "—", "Earlier than the 72 hours SnoTeX downloads")
        assertEquals(listOf(early, DetailRow("Trend", "Unknown")), panel(entry, HistoryWindow.HOURS_48).changeRows)
    }

    @Test
    fun hourlyChartFromASavedCopyCarriesEveryNoticeInOrder() {
        val entry = StationEntry(
            STATION, LatestDepth(41.0, day(12), source = ReadingSource.DAILY),
            hourlyHistory = listOf(HourlyDepthObservation(mdt("2025-03-12T11:00"), 40.0)),
            hourlyFetchedAt = NOW, hourlyServedFromStaleCache = true,
        )
        val panel = panel(entry, HistoryWindow.HOURS_24)
        // A single reading still draws a chart.
        assertEquals(1, panel.chart!!.readingCount)
        // The notices join in a fixed order: the stale-cache text, then too few readings in the
        // window, then that the latest depth is a daily value, and the panel is a warning.
        assertEquals(
            "${HourlyText.STALE_CACHE} Only one reading in these 24 hours. ${HourlyText.DAILY_LATEST}" to true,
            panel.message to panel.isWarning,
        )
        // The only reading is the newest, so no reading sits 24 hours before it.
        val none = DetailRow("Change over 24 hours", "—", "No reading 24 hours before the newest")
        assertEquals(listOf(none, DetailRow("Trend", "Unknown")), panel.changeRows)
    }
}
