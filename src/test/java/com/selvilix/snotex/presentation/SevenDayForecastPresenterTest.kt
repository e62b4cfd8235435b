/*
 * Checks how SevenDayForecastPresenter turns a saved NWS seven-day document into days for a
 * station's screen. Periods that have ended by NOW are dropped. The rest are grouped by local date
 * in the forecast's zone into Day and Night parts, each with a detail line, and every day gets a
 * spoken label. Headers around the days date the forecast, note a saved copy, and caption the zone
 * when the phone is in another one. When no period remains, one message explains why, and the
 * second test pins which message wins.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.domain.NwsSevenDayDocument
import com.selvilix.snotex.domain.NwsSevenDayPeriod
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

class SevenDayForecastPresenterTest {

    /**
     * Builds a period in °F with every optional field null, so each fixture sets only what its
     * assertions need.
     */
    private fun period(name: String, start: String, end: String, daytime: Boolean, temp: Int, short: String) =
        NwsSevenDayPeriod(
            name = name, start = Instant.parse(start), end = Instant.parse(end), isDaytime = daytime,
            temperature = temp, temperatureUnit = "F", shortForecast = short, detailedForecast = null,
            windSpeed = null, windDirection = null, precipitationChancePercent = null,
        )

    // Times in UTC; MDT is six hours behind. "This Morning" ends exactly now and is dropped.
    private val morning = period("This Morning", "2025-03-12T12:00:00Z", "2025-03-12T18:00:00Z", true, 25, "Cloudy")
    /**
     * This is the only period with detail, wind and precipitation chance; they show as "40%" on
     * the Day part and "Wind W 15 mph" in its detail line.
     */
    private val afternoon = period("This Afternoon", "2025-03-12T18:00:00Z", "2025-03-13T00:00:00Z", true, 30, "Chance Snow")
        .copy(detailedForecast = "Snow likely after 3pm.", windSpeed = "15 mph", windDirection = "W", precipitationChancePercent = 40)
    /**
     * Runs from 6 PM to 6 AM MDT: it crosses midnight yet stays on Mar 12 as that day's Night
     * part.
     */
    private val tonight = period("Tonight", "2025-03-13T00:00:00Z", "2025-03-13T12:00:00Z", false, 15, "Snow")
    /**
     * Starts at 6 AM MDT on Mar 13 and forms the second day.
     */
    private val thursday = period("Thursday", "2025-03-13T12:00:00Z", "2025-03-14T00:00:00Z", true, 33, "Sunny")
    /**
     * The periods are listed out of time order. The document was updated two hours and fetched ten
     * minutes before NOW, which print as 10:00 AM and 11:50 AM MDT, and -21600 seconds is the
     * six-hour offset.
     */
    private val doc = NwsSevenDayDocument(
        periods = listOf(thursday, morning, tonight, afternoon),
        fetchedAt = NOW.minus(Duration.ofMinutes(10)),
        updatedAt = NOW.minus(Duration.ofHours(2)),
        timeZoneId = "America/Denver",
        firstOffsetSeconds = -21600,
    )

    /**
     * The phone defaults to UTC, so the zone caption appears unless a test passes DENVER.
     */
    private fun block(
        entry: ForecastEntry?, offline: Boolean = false, device: ZoneId = ZoneOffset.UTC, station: Station = STATION,
    ) =
        SevenDayForecastPresenter.block(station, entry, NOW, US, deviceZone = device, deviceOffline = offline)

    @Test
    fun remainingPeriodsGroupIntoLocalDaysAndASavedCopyIsDated() {
        val block = block(ForecastEntry(sevenDay = doc))
        // Tonight has no detailed text and no wind, so its detail line uses NO_DETAIL with no wind
        // entry, and the spoken label leaves out its precipitation chance.
        assertEquals(
            SevenDayDay(
                id = "2025-03-12",
                heading = "Today, Mar 12",
                parts = listOf(SevenDayPart("Day", "30°F", "Chance Snow", "40%"), SevenDayPart("Night", "15°F", "Snow", null)),
                details = listOf(
                    SevenDayDetail("This Afternoon · 12pm–6pm", "Forecast 30°F", "Snow likely after 3pm.", "Wind W 15 mph"),
                    SevenDayDetail("Tonight · 6pm–6am", "Forecast 15°F", SevenDayForecastText.NO_DETAIL, null),
                ),
                spokenLabel = "Today, Wednesday, March 12. Day forecast 30°F, Chance Snow, 40% chance of precipitation. " +
                    "Night forecast 15°F, Snow.",
            ),
            block.days.first(),
        )
        assertEquals(listOf("Today, Mar 12", "Thu, Mar 13"), block.days.map { it.heading })
        assertEquals("Times are local to the forecast location (MDT).", block.zoneCaption)
        assertEquals("Forecast updated Mar 12, 10:00 AM MDT", block.updatedText)
        assertEquals("Last downloaded Mar 12, 11:50 AM MDT", block.downloadedText)
        assertEquals(
            listOf(SevenDayForecastText.NOTE, null, false, null, NWS_LINK),
            with(block) { listOf(note, message, isWarning, savedNotice, link) },
        )
        // A phone in the forecast's own zone needs no caption.
        assertNull(block(ForecastEntry(sevenDay = doc), device = DENVER).zoneCaption)

        // A saved copy keeps its days; a failed refresh outranks being offline.
        val failed = block(ForecastEntry(sevenDay = doc, sevenDayFailure = RefreshFailure.Network), offline = true)
        // The notice ages the copy from updatedAt, two hours, and the failure marks the block as a
        // warning.
        assertEquals(
            listOf(2, "Showing a saved forecast, updated 2 hours ago. Couldn't refresh.", true),
            listOf(failed.days.size, failed.savedNotice, failed.isWarning),
        )

        // With no NWS update time, the notice ages the copy from fetchedAt instead and updatedText
        // falls back to NO_UPDATE_TIME.
        val offline = block(ForecastEntry(sevenDay = doc.copy(updatedAt = null)), offline = true)
        assertEquals("Showing a saved forecast, downloaded 10 minutes ago. You're offline.", offline.savedNotice)
        assertEquals(SevenDayForecastText.NO_UPDATE_TIME, offline.updatedText)
    }

    @Test
    fun withoutRemainingPeriodsTheBlockSaysWhy() {
        // Only This Morning remains, and it ends at NOW, so no period is left to show.
        val spent = ForecastEntry(sevenDay = doc.copy(periods = listOf(morning)))
        // Builds message-only blocks; the warning variants also carry the NWS link.
        fun plain(text: String) = SevenDayBlock(text, false, null, null, null, emptyList(), null, null, null)
        fun warning(text: String) = plain(text).copy(isWarning = true, link = NWS_LINK)

        // Not covered wins even over a failure.
        assertEquals(
            plain(SevenDayForecastText.NOT_COVERED),
            block(spent.copy(sevenDayNotCovered = true, sevenDayFailure = RefreshFailure.Network)),
        )
        // A spent copy with no failure is a warning of its own.
        assertEquals(warning(SevenDayForecastText.NOTHING_LEFT), block(spent))
        // A spent copy plus a failure joins both facts with the failure's text.
        assertEquals(
            warning(
                "The saved seven-day forecast has no period left to show, and a new one couldn't be loaded " +
                    "(Can't reach the server). Pull down to try again.",
            ),
            block(spent.copy(sevenDayFailure = RefreshFailure.Network)),
        )
        // With no document at all, only the failure is reported.
        assertEquals(
            warning("The seven-day NWS forecast couldn't be loaded (Server returned HTTP 503). Pull down to try again."),
            block(ForecastEntry(sevenDayFailure = RefreshFailure.Http(503))),
        )
        // A null entry or a load in progress shows LOADING, even over a spent copy.
        assertEquals(plain(SevenDayForecastText.LOADING), block(null))
        assertEquals(plain(SevenDayForecastText.LOADING), block(spent.copy(isLoadingSevenDay = true)))
        // A station at 0, 0 counts as having no coordinates, and this plain message replaces the
        // spent-copy warning.
        assertEquals(plain(SevenDayForecastText.NO_COORDINATES), block(spent, station = STATION.copy(latitude = 0.0, longitude = 0.0)))
    }
}
