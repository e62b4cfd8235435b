/*
 * Checks how ResortPresenter turns a resort, the nearby SNOTEL lookup, station readings and an NWS
 * forecast into the list row's lines and the detail screen's blocks. Each test builds its inputs
 * from shared fixtures through small helpers, calls the presenter once and compares whole lines or
 * blocks, so wording, tone and order are all pinned. The row tests cover line order and which
 * single line stands in for the snow figures. The detail tests cover the snow, nearby and forecast
 * blocks, and how their messages change with the lookup's status.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.FreshnessLine
import com.selvilix.snotex.domain.FreshnessTone.NORMAL
import com.selvilix.snotex.domain.FreshnessTone.WARNING
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.SupplementalReadings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResortPresenterTest {

    /**
     * FRESH plus a daily SWE reading of 12.3 dated day 11, with the second supplemental slot null;
     * it shows as "12.3 in SWE" in the row and "as of Mar 11 · daily value" in the detail.
     */
    private val snowEntry = FRESH.copy(
        supplemental = SupplementalReadings(DatedReading(12.3, day(11), source = ReadingSource.DAILY), null),
    )
    /**
     * A completed lookup that found exactly one station, NEARBY.
     */
    private val found = NearbyStatus.Known(NearbyLookup.Found(listOf(NEARBY)))
    /**
     * Wraps an entry as the reading for NEARBY; only the entry and the loading flag vary between
     * tests.
     */
    private fun reading(entry: StationEntry?, loading: Boolean = false) = NearbyReading(NEARBY, entry, false, loading)

    /**
     * Runs the row presenter for VAIL at CLOCK with US formatting and keeps only its lines; there
     * is no forecast and the device is online unless a test passes otherwise.
     */
    private fun rowLines(nearby: NearbyStatus, primary: NearbyReading?, forecast: ForecastEntry? = null, offline: Boolean = false) =
        ResortPresenter.row(VAIL, nearby, primary, forecast, CLOCK, US, offline).lines

    /**
     * Runs the detail presenter on the same fixtures, passing DENVER as the zone that the
     * period-note assertion below treats as the phone's.
     */
    private fun detail(resort: Resort, nearby: NearbyStatus, readings: List<NearbyReading>, forecast: ForecastEntry? = null) =
        ResortPresenter.detail(resort, nearby, readings, forecast, CLOCK, DENVER, US)

    @Test
    fun rowWithNearbySnowRunsForecastThenSnowThenLocation() {
        // The forecast comes first, then station, distance, depth and SWE joined by " · ", then
        // the observation time and the location. The row rounds NEARBY's 4.6 miles, seen in the
        // detail test, to 5 mi.
        assertEquals(
            listOf(
                ResortLine("NWS forecast: 27°F"),
                ResortLine("Nearby SNOTEL: Berthoud Summit · 5 mi · 42.0 in deep · 12.3 in SWE"),
                ResortLine("Observed 8:00 AM MDT"),
                ResortLine("CO, US"),
            ),
            rowLines(found, reading(snowEntry), ForecastEntry(document = HOURLY_DOC)),
        )
    }

    @Test
    fun rowWithoutNearbySnowShowsOnlyAnAnswerOrAFailure() {
        val location = ResortLine("CO, US")
        // An empty station list still leaves the location line, and no snow line is added.
        assertEquals(listOf(location), rowLines(NearbyStatus.Known(NearbyLookup.Found(emptyList())), null))
        // A catalog failure turns the snow line into a warning even though a reading with snow was
        // passed, so the lookup status is checked before the reading.
        assertEquals(
            listOf(ResortLine("Nearby SNOTEL unavailable · Can't reach the server", WARNING), location),
            rowLines(NearbyStatus.Known(NearbyLookup.CatalogUnavailable(RefreshFailure.Network)), reading(snowEntry)),
        )
        val bare = StationEntry(STATION)
        // With no reading and depthNotReported set, the line says so without passing a warning
        // tone.
        assertEquals(
            listOf(ResortLine("Nearby SNOTEL: Berthoud Summit · 5 mi · No snow depth reported"), location),
            rowLines(found, reading(bare.copy(depthNotReported = true))),
        )
        // A failed refresh with no reading puts the failure's own text in the same slot and marks
        // it as a warning.
        assertEquals(
            listOf(ResortLine("Nearby SNOTEL: Berthoud Summit · 5 mi · Server returned HTTP 503", WARNING), location),
            rowLines(found, reading(bare.copy(lastRefreshFailure = RefreshFailure.Http(503)))),
        )
    }

    @Test
    fun detailWithNearbySnowShowsTheStationFiguresAndForecast() {
        val model = detail(VAIL, found, listOf(reading(snowEntry)), ForecastEntry(document = HOURLY_DOC))
        // When figures exist, the snow block lists station, depth, SWE with its date and source,
        // and the 7-day change with its trend word, under the observation-time freshness line,
        // with no message or warning.
        assertEquals(
            SnowBlock(
                rows = listOf(
                    DetailRow("Snow station", "Berthoud Summit · 5 mi"),
                    DetailRow("Snow depth", "42.0 in"),
                    DetailRow("SWE", "12.3 in", "as of Mar 11 · daily value"),
                    DetailRow("7d change", "+5.5 in · Rising"),
                ),
                freshness = FreshnessLine("Observed 8:00 AM MDT", NORMAL),
                message = null,
                isWarning = false,
            ),
            model.snow,
        )
        // The nearby row keeps one decimal of distance, and its spoken label spells the units out
        // as it joins name, id, depth and distance.
        assertEquals(
            NearbyRow(
                "1000:CO:SNTL", "Berthoud Summit", "42.0 in", null, false, "4.6 mi", false,
                "Berthoud Summit, 1000:CO:SNTL, snow depth 42.0 inches, 4.6 miles away",
            ),
            model.nearby.rows.single(),
        )
        // The phone shares the forecast's zone, so no abbreviation is added.
        assertEquals("NWS forecast for 12 PM–1 PM. Not a measurement at the resort.", model.forecast.periodNote)
        assertEquals("Forecast updated Mar 12, 10:00 AM", model.forecast.updatedText)
        // Coordinates print latitude first, to five decimal places.
        assertEquals("39.60610, -106.35500", model.coordinates)
    }

    @Test
    fun detailWithoutNearbySnowSaysWhetherNoneReportOrNoneCouldBeChecked() {
        // A completed lookup with no stations gives the same plain message in both the snow block
        // and the nearby block.
        val none = detail(VAIL, NearbyStatus.Known(NearbyLookup.Found(emptyList())), emptyList())
        assertEquals(SnowBlock(emptyList(), null, ResortText.NO_NEARBY_STATIONS, false), none.snow)
        assertEquals(NearbyBlock(emptyList(), ResortText.NO_NEARBY_STATIONS, false), none.nearby)

        // An incomplete lookup that found nothing cannot rule stations out, so it uses a different
        // message and marks it as a warning.
        val unchecked = detail(VAIL, NearbyStatus.Known(NearbyLookup.Found(emptyList(), incomplete = true)), emptyList())
        assertEquals(SnowBlock(emptyList(), null, ResortText.NEARBY_UNCHECKED, true), unchecked.snow)
        assertEquals(NearbyBlock(emptyList(), ResortText.NEARBY_UNCHECKED, true), unchecked.nearby)

        // A catalog failure puts the failure's text inside a retry sentence.
        val catalog = detail(VAIL, NearbyStatus.Known(NearbyLookup.CatalogUnavailable(RefreshFailure.Http(503))), emptyList())
        val failed = "The SNOTEL station list couldn't be loaded (Server returned HTTP 503). Pull down to try again."
        assertEquals(SnowBlock(emptyList(), null, failed, true), catalog.snow)

        // Without a latitude, every block carries the same no-coordinates message and no
        // coordinate text is built.
        val noPosition = detail(VAIL.copy(latitude = null), NearbyStatus.NoCoordinates, emptyList())
        assertEquals(ResortText.NO_COORDINATES, noPosition.snow.message)
        assertEquals(ResortText.NO_COORDINATES, noPosition.forecast.message)
        assertEquals(ResortText.NO_COORDINATES, noPosition.nearby.message)
        assertNull(noPosition.coordinates)
    }
}
