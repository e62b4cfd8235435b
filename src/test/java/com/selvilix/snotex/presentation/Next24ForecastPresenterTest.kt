/*
 * Checks the next-24-hours forecast block: which hourly periods count as upcoming, and how each
 * row, the updated and downloaded lines and the saved-copy notice are worded. Also checks which
 * message replaces the rows when none remain, and how loading, a failure, being offline or missing
 * coordinates change it.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.domain.NwsHourlyPeriod
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Duration
import java.time.ZoneOffset

class Next24ForecastPresenterTest {

    /**
     * The device zone is UTC, so the Mountain times in rows come from the forecast or station
     * zone, not the device.
     */
    private fun block(entry: ForecastEntry?, offline: Boolean = false, station: Station = STATION) =
        Next24ForecastPresenter.block(station, entry, NOW, US, deviceZone = ZoneOffset.UTC, deviceOffline = offline)

    /**
     * A period starting the given number of hours after NOW, with every optional field null and an
     * offset of -6 hours.
     */
    private fun hour(fromNow: Long) = NwsHourlyPeriod(
        start = NOW.plus(Duration.ofHours(fromNow)), end = NOW.plus(Duration.ofHours(fromNow + 1)),
        temperature = null, temperatureUnit = null, windSpeed = null, windDirection = null, shortForecast = null,
        precipitationChancePercent = null, humidityPercent = null, isDaytime = null, startOffsetSeconds = -21600,
    )

    // The current hour is not upcoming; 24 hours ahead is the last hour kept, 25 is dropped.
    private val next = hour(1).copy(
        temperature = 26, temperatureUnit = "F", windSpeed = "10 mph", windDirection = "NW",
        shortForecast = "Snow", precipitationChancePercent = 70,
    )
    private val doc = HOURLY_DOC.copy(periods = listOf(CURRENT_HOUR, next, hour(24), hour(25)))

    @Test
    fun upcomingHoursWithinADayAreListedInTheForecastZoneAndASavedCopyIsDated() {
        // The next hour shows every field. Hour 24 has no data, so it shows only its time and a
        // placeholder temperature.
        val block = block(ForecastEntry(document = doc))
        assertEquals(
            listOf(
                Next24Hour("Wed, Mar 12, 1:00 PM MDT", "26°F", "Snow", "Wind NW 10 mph", "70% chance of precipitation"),
                Next24Hour("Thu, Mar 13, 12:00 PM MDT", "Temperature unavailable", null, null, null),
            ),
            block.hours,
        )
        // Issued 2 hours and downloaded 10 minutes before NOW, both shown in Mountain time.
        assertEquals("Forecast updated Mar 12, 10:00 AM MDT", block.updated)
        assertEquals("Last downloaded Mar 12, 11:50 AM MDT", block.downloaded)
        // A fresh copy viewed online has no notice and no warning.
        assertEquals(null to false, block.savedNotice to block.warning)
        assertEquals(NWS_LINK, block.link)

        // With no zone from the document or the station, each row keeps its period's offset.
        val unzoned = block(ForecastEntry(document = doc.copy(timeZoneId = null)), station = STATION.copy(timeZoneId = null))
        assertEquals("Wed, Mar 12, 1:00 PM GMT-6", unzoned.hours.first().time)

        // A saved copy keeps its hours; a failed refresh outranks being offline.
        val failed = block(ForecastEntry(document = doc, lastFailure = RefreshFailure.Network), offline = true)
        assertEquals(
            listOf(2, "Showing a saved forecast, updated 2 hours ago. Couldn't refresh.", true),
            listOf(failed.hours.size, failed.savedNotice, failed.warning),
        )
        // Without an issue time, the notice counts age from the download, and no updated line
        // appears.
        val offline = block(ForecastEntry(document = doc.copy(issuedAt = null)), offline = true)
        assertEquals("Showing a saved forecast, downloaded 10 minutes ago. You're offline.", offline.savedNotice)
        assertNull(offline.updated)
    }

    @Test
    fun withoutUpcomingHoursTheBlockSaysWhy() {
        // This document holds only the current hour, so nothing is upcoming.
        val spent = ForecastEntry(document = HOURLY_DOC)
        // Each expected message is a warning with the NWS link and no rows.
        fun warning(message: String) = Next24Block(message = message, warning = true, link = NWS_LINK)

        assertEquals(
            warning(
                "The saved forecast has no upcoming hours in the next 24 hours, and a new one couldn't be loaded " +
                    "(Can't reach the server). Pull down to try again.",
            ),
            block(spent.copy(lastFailure = RefreshFailure.Network), offline = true),
        )
        assertEquals(
            warning("You're offline and the saved forecast has no upcoming hours in the next 24 hours."),
            block(spent, offline = true),
        )
        // Online with no failure, it falls back to the plain empty text.
        assertEquals(warning(Next24ForecastText.EMPTY), block(spent))
        assertEquals(warning("You're offline and no hourly forecast is saved."), block(null, offline = true))
        assertEquals(
            warning("The NWS forecast couldn't be loaded (Can't reach the server). Pull down to try again."),
            block(ForecastEntry(lastFailure = RefreshFailure.Network)),
        )
        // Loading shows its own message with no warning or link, even when a document is saved.
        assertEquals(Next24Block(message = Next24ForecastText.LOADING), block(spent.copy(isLoading = true)))
        // A station without a longitude gets the no-coordinates message with no warning or link.
        assertEquals(
            Next24Block(message = StationForecastText.NO_COORDINATES),
            block(spent, station = STATION.copy(longitude = null)),
        )
    }
}
