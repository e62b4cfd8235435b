package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.domain.NwsForecastSelection
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.forecastPoint
import com.selvilix.snotex.domain.zoneIdOrNull
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The presentation layer's wording and states for the Station screen's Next-24-Hours card — the
 * hourly sibling of [StationForecastPresenter]. It derives only from the stored [ForecastEntry].
 */
object Next24ForecastPresenter {

    /**
     * Everything the 24-hour card needs to render, derived from the current entry, the station and the
     * clock. Times are shown in the forecast's own zone, else the station's zone, else the periods'
     * offsets, else [deviceZone]. [deviceOffline] selects the offline wordings.
     */
    fun block(
        station: Station,
        entry: ForecastEntry?,
        now: Instant,
        locale: Locale = Locale.getDefault(),
        deviceZone: ZoneId = ZoneId.systemDefault(),
        deviceOffline: Boolean = false,
    ): Next24Block {
        // With no forecast point the block carries only the empty wording: no page link and no
        // warning.
        val point = station.forecastPoint()
        if (point == null) {
            return Next24Block(
                message = "This station has no usable position, so SnoTeX can't look up a forecast for it.",
            )
        }
        val openPage = ResortLink(
            "Open NWS forecast",
            "weather.gov",
            ResortPresenter.nwsForecastPage(point),
        )
        val document = entry?.document
        // The window is inclusive: with now at 10:00, a period starting at 10:00 tomorrow is kept
        // and one at 11:00 is dropped.
        val periods = document?.let {
            NwsForecastSelection
                .upcoming(it.periods, now, 24)
                .filter { period -> !period.start.isAfter(now.plus(Duration.ofHours(24L))) }
        }.orEmpty()
        // Order matters: a failure outranks the offline wordings, and only the loading case skips
        // the warning and the page link.
        if (document == null || periods.isEmpty()) {
            val failure = entry?.lastFailure
            val empty = if (failure != null) {
                if (document == null) {
                    // No saved copy behind the failure: the existing forecast-failed wording.
                    ResortText.forecastFailed(failure)
                } else {
                    // A save exists but has no upcoming hour inside the 24-hour window, and a
                    // fresh fetch could not be loaded.
                    "The saved forecast has no upcoming hours in the next 24 hours, and a " +
                            "new one couldn't be loaded (${MissingDataText.cardFailure(failure)}). " +
                            "Pull down to try again."
                }
            } else if (document != null && deviceOffline) {
                // Offline with a save that has no upcoming hour in the window.
                "You're offline and the saved forecast has no upcoming hours in the next " +
                        "24 hours."
            } else if (document == null && deviceOffline &&
                (entry == null || !entry.isLoading)
            ) {
                // Offline with nothing saved and no refresh in flight.
                "You're offline and no hourly forecast is saved."
            } else if (document != null && (entry == null || !entry.isLoading)) {
                // A saved forecast with no upcoming hour in the next 24 hours and no refresh in flight.
                "No upcoming hours are available in the saved NWS forecast. " +
                        "Pull down to try again."
            } else {
                // Nothing to show yet while the forecast is still loading.
                return Next24Block(message = Next24ForecastText.LOADING)
            }
            return Next24Block(
                message = empty,
                warning = true,
                link = openPage,
            )
        }

        val issuedAt = document.issuedAt
        val fetchedAt = document.fetchedAt
        // Taken from every stored period, not only the ones inside the window.
        val firstOffset = document.periods.firstNotNullOfOrNull { it.startOffsetSeconds }
        // The document's own zone first, the station's zone second, then the first known period offset.
        val stationZone = NwsForecastSelection.displayZone(document.timeZoneId, null)
            ?: station.zoneIdOrNull()
        val targetZone = stationZone
            ?: NwsForecastSelection.displayZone(null, firstOffset)
            ?: deviceZone
        // With no issue time, the stamps fall back to the download time.
        val entryLabel = if (issuedAt != null) "updated" else "downloaded"
        val failure = entry?.lastFailure
        // A failure notice wins over the offline notice when both apply.
        val entryNotice = when {
            failure != null -> ResortPresenter.savedForecastNotice(
                reference = issuedAt ?: fetchedAt,
                now = now,
                verb = entryLabel,
            )
            deviceOffline -> ResortPresenter.offlineForecastNotice(
                reference = issuedAt ?: fetchedAt,
                now = now,
                verb = entryLabel,
            )
            else -> null
        }
        // Each row falls back to its own period offset when no zone is known for the forecast.
        val formatter = DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", locale)
            .withZone(targetZone)
        // When no zone is known, each row keeps its own period offset, so rows on either side of
        // an offset change show different offsets.
        val rows = periods.map { period ->
            val rowZone = stationZone
                ?: NwsForecastSelection.displayZone(null, period.startOffsetSeconds)
                ?: targetZone
            // Wind is null when direction and speed are both absent or blank.
            Next24Hour(
                time = "${formatter.withZone(rowZone).format(period.start)} " +
                        StationForecastPresenter.zoneName(period.start, rowZone, locale),
                temperature = period.temperature?.let { ResortPresenter.temperatureText(it, period.temperatureUnit) }
                    ?: "Temperature unavailable",
                summary = period.shortForecast,
                wind = listOfNotNull(period.windDirection, period.windSpeed)
                    .joinToString(" ").takeIf { it.isNotBlank() }?.let { "Wind $it" },
                chance = period.precipitationChancePercent?.let { "$it% chance of precipitation" },
            )
        }

        // The warning is set only when an entry notice is shown.
        return Next24Block(
            hours = rows,
            warning = entryNotice != null,
            savedNotice = entryNotice,
            updated = issuedAt?.let { "Forecast updated ${StationForecastPresenter.stamp(it, targetZone, locale)}" },
            downloaded = "Last downloaded ${StationForecastPresenter.stamp(fetchedAt, targetZone, locale)}",
            link = openPage,
        )
    }
}
