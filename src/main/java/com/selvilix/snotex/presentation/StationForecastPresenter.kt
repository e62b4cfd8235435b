/*
 * Builds the forecast card for one station from an optional cached NWS forecast entry. It first
 * needs a forecast point from the station and otherwise returns a no-position message. It then
 * asks NwsForecastSelection for the current period. If there is none, the entry's document,
 * loading flag and last failure choose between a loading, no-coverage, outdated or failed message.
 * Otherwise the period's fields become detail rows, and every time shown is formatted by hours,
 * stamp and zoneName in the forecast's zone, or in the device zone when the forecast has none.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.domain.NwsForecastSelection
import com.selvilix.snotex.domain.NwsHourlyPeriod
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.forecastPoint
import com.selvilix.snotex.domain.zoneIdOrNull
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object StationForecastPresenter {
    fun block(
        station: Station,
        entry: ForecastEntry?,
        now: Instant,
        locale: Locale = Locale.getDefault(),
        deviceZone: ZoneId = ZoneId.systemDefault(),
        deviceOffline: Boolean = false
    ): ForecastBlock {
        val point = station.forecastPoint()
        if (point == null) {
            // A station without a forecast point gets no link, because the weather.gov page URL is
            // built from that point.
            return blockMessage(StationForecastText.NO_COORDINATES, missing = false)
        }

        val page = ResortLink(
            title = "Open NWS forecast",
            display = "weather.gov",
            url = ResortPresenter.nwsForecastPage(point)
        )
        // When the entry has a recorded failure, the saved document is still used but is passed as
        // stale.
        val current = entry?.document?.let {
            NwsForecastSelection.current(
                document = it,
                now = now,
                isStale = entry?.lastFailure != null,
                fallbackZone = station.zoneIdOrNull()
            )
        }
        if (current == null) {
            val failure = entry?.lastFailure
            // Loading is shown when there is no entry at all, or when nothing has failed and
            // either no document exists yet or a load is in progress.
            return if (entry == null || (failure == null && (entry?.document == null || entry.isLoading == true))) {
                blockMessage("Loading the NWS forecast…", missing = false)
            } else if (failure == null) {
                blockMessage(
                    "The NWS forecast SnoTeX has does not cover the current hour. Pull down to try again.",
                    missing = true
                ).copy(link = page)
            } else if (entry?.document != null) {
                blockMessage(ResortText.forecastOutdated(failure), missing = true).copy(link = page)
            } else {
                blockMessage(ResortText.forecastFailed(failure), missing = true).copy(link = page)
            }
        }

        val period = current.period
        // For example, direction "NW" and speed "10 mph" give "NW 10 mph"; when both are null the
        // empty string becomes null, so no wind row is added.
        val wind = listOfNotNull(period.windDirection, period.windSpeed)
            .joinToString(" ")
            .takeIf { it.isNotEmpty() }
        // A row is added only for each field that is present, always in this fixed order.
        val details = listOfNotNull(
            period.shortForecast?.let { DetailRow("Forecast", it) },
            period.temperature?.let { DetailRow("Forecast temp", ResortPresenter.temperatureText(it, period.temperatureUnit)) },
            wind?.let { DetailRow("Wind", it) },
            period.humidityPercent?.let { DetailRow("Humidity", "$it%") },
            period.precipitationChancePercent?.let { DetailRow("Precip. chance", "$it%") }
        )
        val timeZone = current.zone ?: deviceZone
        // A non-null notice about a saved copy also marks the whole block as a warning.
        val savedCopy = ResortPresenter.savedCopyNotice(
            current = current,
            now = now,
            deviceOffline = deviceOffline
        )
        val disclosure = "NWS forecast for ${hours(period, timeZone, locale)}, for this station's location. " +
            "Not a SNOTEL measurement, snowfall report or avalanche forecast."
        // There is no updated line when the document has no issue time.
        val updated = current.issuedAt?.let { "${StationForecastText.UPDATED} ${stamp(it, timeZone, locale)}" }

        // The rows may be empty, and then the message explains that the hour has no values; the
        // link and download stamp are still set.
        return ForecastBlock(
            rows = details,
            periodNote = disclosure,
            updatedText = updated,
            staleNotice = savedCopy,
            message = if (details.isEmpty()) "The NWS forecast gives no values for this hour." else null,
            isWarning = savedCopy != null,
            link = page,
            downloadedText = "${StationForecastText.DOWNLOADED} ${stamp(current.fetchedAt, timeZone, locale)}"
        )
    }

    /**
     * The missing flag becomes isWarning, and link stays null; callers that want the weather.gov
     * link add it with copy.
     */
    private fun blockMessage(message: String, missing: Boolean) =
        ForecastBlock(
            rows = emptyList(),
            periodNote = null,
            updatedText = null,
            staleNotice = null,
            message = message,
            isWarning = missing,
            link = null
        )

    private fun hours(period: NwsHourlyPeriod, zone: ZoneId, locale: Locale): String {
        // The pattern "h a" gives hour-only times such as "3 PM".
        val formatter = DateTimeFormatter.ofPattern("h a", locale).withZone(zone)
        val start = formatter.format(period.start)
        val end = formatter.format(period.end)
        val startZone = zoneName(period.start, zone, locale)
        val endZone = zoneName(period.end, zone, locale)
        // For example, 3 PM to 4 PM both in MST gives "3 PM–4 PM MST"; if the zone name changes
        // inside the period, as at a daylight-saving switch, each end keeps its own name.
        return if (startZone == endZone) "$start–$end $startZone" else "$start $startZone–$end $endZone"
    }

    /**
     * Produces text such as "Jan 5, 3:07 PM MST", using the same zone naming as the period range.
     */
    internal fun stamp(instant: Instant, zone: ZoneId, locale: Locale): String =
        DateTimeFormatter.ofPattern("MMM d, h:mm a", locale).withZone(zone).format(instant) +
            " " + zoneName(instant, zone, locale)

    internal fun zoneName(instant: Instant, zone: ZoneId, locale: Locale): String {
        // A fixed-offset zone is printed as a localized offset such as "GMT-7", while a region
        // zone is printed as its short zone name.
        val pattern = if (zone is ZoneOffset) "O" else "z"
        return DateTimeFormatter.ofPattern(pattern, locale).withZone(zone).format(instant)
    }
}
