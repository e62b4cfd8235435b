/*
 * Checks how StationForecastPresenter takes the NWS hourly period that covers NOW and turns it
 * into rows, a period note, dates and a saved-copy notice. When no period covers the hour, it
 * gives one message instead. The phone is set to UTC, so every time carries the forecast's MDT
 * abbreviation. The second test pins the message for each case: an uncovered hour, a failure,
 * loading, and missing coordinates.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Duration
import java.time.ZoneOffset

class StationForecastPresenterTest {

    /**
     * The device zone is UTC, so times print with the forecast's own zone name.
     */
    private fun block(entry: ForecastEntry?, offline: Boolean = false, station: Station = STATION) =
        StationForecastPresenter.block(station, entry, NOW, US, deviceZone = ZoneOffset.UTC, deviceOffline = offline)

    @Test
    fun currentHourListsNwsValuesInTheForecastZoneAndDatesASavedCopy() {
        val block = block(ForecastEntry(document = HOURLY_DOC))
        // The rows come in a fixed order: summary, temperature, wind (direction then speed),
        // humidity and precipitation chance.
        assertEquals(
            listOf(
                DetailRow("Forecast", "Light Snow"),
                DetailRow("Forecast temp", "27°F"),
                DetailRow("Wind", "NW 10 mph"),
                DetailRow("Humidity", "80%"),
                DetailRow("Precip. chance", "60%"),
            ),
            block.rows,
        )
        assertEquals(
            "NWS forecast for 12 PM–1 PM MDT, for this station's location. " +
                "Not a SNOTEL measurement, snowfall report or avalanche forecast.",
            block.periodNote,
        )
        assertEquals("Forecast updated Mar 12, 10:00 AM MDT", block.updatedText)
        assertEquals("Last downloaded Mar 12, 11:50 AM MDT", block.downloadedText)
        assertEquals(listOf(null, null, false), listOf(block.staleNotice, block.message, block.isWarning))
        assertEquals(NWS_LINK, block.link)

        // A failed refresh while offline keeps the same rows. The notice ages the copy from
        // issuedAt, says the refresh failed rather than that the phone is offline, and is a
        // warning.
        val failed = block(ForecastEntry(document = HOURLY_DOC, lastFailure = RefreshFailure.Network), offline = true)
        assertEquals(block.rows, failed.rows)
        assertEquals(
            "Showing a saved forecast, updated 2 hours ago. Couldn't refresh." to true,
            failed.staleNotice to failed.isWarning,
        )
        // Without an NWS issue time the download time dates the copy.
        val offline = block(ForecastEntry(document = HOURLY_DOC.copy(issuedAt = null)), offline = true)
        assertEquals("Showing a saved forecast, downloaded 10 minutes ago. You're offline.", offline.staleNotice)
        // With no issue time, updatedText is null as well.
        assertNull(offline.updatedText)
    }

    @Test
    fun withoutACoveringHourTheBlockSaysWhy() {
        // Its only hour ended an hour before NOW, so nothing covers the current hour.
        val past = HOURLY_DOC.copy(
            periods = listOf(CURRENT_HOUR.copy(start = NOW.minus(Duration.ofHours(2)), end = NOW.minus(Duration.ofHours(1)))),
        )
        // Builds message-only blocks that keep the NWS link.
        fun warning(message: String) = ForecastBlock(emptyList(), null, null, null, message, true, NWS_LINK)
        assertEquals(
            warning("The NWS forecast SnoTeX has does not cover the current hour. Pull down to try again."),
            block(ForecastEntry(document = past)),
        )
        assertEquals(
            warning(
                "The saved NWS forecast has no hour for now, and a new one couldn't be loaded (Can't reach the server). " +
                    "Pull down to try again.",
            ),
            block(ForecastEntry(document = past, lastFailure = RefreshFailure.Network)),
        )
        // With no document, only the failure is reported; an HTTP failure with no code reads
        // "Server error".
        assertEquals(
            warning("The NWS forecast couldn't be loaded (Server error). Pull down to try again."),
            block(ForecastEntry(lastFailure = RefreshFailure.Http(null))),
        )
        // A null entry and a load in progress both give the non-warning loading block with no
        // link, even over a spent document.
        val loading = ForecastBlock(emptyList(), null, null, null, "Loading the NWS forecast…", false, null)
        assertEquals(loading, block(null))
        assertEquals(loading, block(ForecastEntry(document = past, isLoading = true)))
        // A station without a latitude shows the no-coordinates message in the loading block's
        // shape, even though the document covers now.
        assertEquals(
            loading.copy(message = StationForecastText.NO_COORDINATES),
            block(ForecastEntry(document = HOURLY_DOC), station = STATION.copy(latitude = null)),
        )
    }
}
