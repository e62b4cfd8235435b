/*
 * Turns a station and its saved forecast entry into a SevenDayBlock, which holds either a list of
 * local calendar days or a single status message. `block` picks the path. If any saved period
 * remains at `now`, it groups those periods into dates in the forecast's zone and builds each day
 * through `day`, `part`, `spoken` and `detail`. Otherwise it picks a no-coordinates, not-covered,
 * loading, nothing-left or failure message, in that order. All clock text uses the chosen zone,
 * and a caption is added only when that zone's offset at `now` differs from the device's.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.domain.NwsForecastDay
import com.selvilix.snotex.domain.NwsSevenDayGrouping
import com.selvilix.snotex.domain.NwsSevenDayPeriod
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.forecastPoint
import com.selvilix.snotex.domain.zoneIdOrNull
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Maps the saved seven-day forecast into display-ready groups: this station's own local
 * dates, forecast-period starts, quick calendar labels, and detail text.
 */
object SevenDayForecastPresenter {

    /** [entry]: pass null while the forecast hasn't been asked for yet. */
    fun block(
        station: Station,
        entry: ForecastEntry?,
        now: Instant,
        locale: Locale = Locale.getDefault(),
        deviceZone: ZoneId = ZoneId.systemDefault(),
        deviceOffline: Boolean = false,
    ): SevenDayBlock {
        // Without a forecast point there is no NWS page to link to, so this returns before the
        // entry is read, even when a saved forecast exists.
        val point = station.forecastPoint()
            ?: return message(SevenDayForecastText.NO_COORDINATES, refresh = false)
        val link = ResortLink(
            title = "Open NWS forecast",
            display = "weather.gov",
            url = ResortPresenter.nwsForecastPage(point),
        )
        val document = entry?.sevenDay
        // This is empty when the entry or its document is null; otherwise it holds whatever
        // NwsSevenDayGrouping.remaining keeps at `now`.
        val remaining = document?.let { NwsSevenDayGrouping.remaining(it.periods, now) }.orEmpty()

        // Saved days are shown whenever any period remains, even during a reload or after a failed
        // refresh; a failure then only adds a notice.
        if (document != null && remaining.isNotEmpty()) {
            val zone = document.zone(station.zoneIdOrNull()) ?: deviceZone
            // `today` is taken in the forecast's zone, so the "Today" label follows the forecast
            // location's calendar, not the phone's.
            val today = now.atZone(zone).toLocalDate()
            // NWS's own update time is preferred; without it, the download time is used and the
            // notice word changes to match.
            val updated = document.updatedAt ?: document.fetchedAt
            val updatedLabel = if (document.updatedAt != null) "updated" else "downloaded"
            val failure = entry?.sevenDayFailure
            // A recorded failure wins over the offline flag; either one sets isWarning through a
            // non-null notice.
            val staleNotice = when {
                failure != null -> ResortPresenter.savedForecastNotice(updated, now, updatedLabel)
                deviceOffline -> ResortPresenter.offlineForecastNotice(updated, now, updatedLabel)
                else -> null
            }
            val days = NwsSevenDayGrouping.days(remaining, zone).map { day(it, today, zone, locale) }

            return SevenDayBlock(
                message = null,
                isWarning = staleNotice != null,
                savedNotice = staleNotice,
                note = SevenDayForecastText.NOTE,
                zoneCaption = zoneCaption(forecastZone = zone, deviceZone = deviceZone, now = now, locale = locale),
                days = days,
                updatedText = document.updatedAt?.let {
                    "Forecast updated ${StationForecastPresenter.stamp(it, zone, locale)}"
                } ?: SevenDayForecastText.NO_UPDATE_TIME,
                downloadedText = "Last downloaded ${StationForecastPresenter.stamp(document.fetchedAt, zone, locale)}",
                link = link,
            )
        }
        val failure = entry?.sevenDayFailure
        // Not-covered is checked first, so it is shown even while loading or after a failure.
        if (entry?.sevenDayNotCovered == true) {
            return message(SevenDayForecastText.NOT_COVERED, refresh = false)
        }
        // Example: a document with every period passed, no failure, and isLoadingSevenDay true
        // shows LOADING, not NOTHING_LEFT.
        if (entry == null || (failure == null && (document == null || entry.isLoadingSevenDay))) {
            return message(SevenDayForecastText.LOADING, refresh = false)
        }
        if (failure == null) {
            // Reached only with a document, no failure and no load in progress, yet nothing
            // remains.
            return message(SevenDayForecastText.NOTHING_LEFT, refresh = true).copy(link = link)
        }
        // A leftover document means the old forecast ran out and the refresh also failed, so the
        // wording names both.
        val text = if (document != null) {
            SevenDayForecastText.outdated(failure)
        } else {
            SevenDayForecastText.failed(failure)
        }
        return message(text, refresh = true).copy(link = link)
    }

    /**
     * `refresh` also sets isWarning, so only the messages that ask the user to pull down are
     * flagged as warnings; callers attach the link with copy.
     */
    private fun message(text: String, refresh: Boolean): SevenDayBlock = SevenDayBlock(
        message = text,
        isWarning = refresh,
        savedNotice = null,
        note = null,
        zoneCaption = null,
        days = emptyList(),
        updatedText = null,
        downloadedText = null,
        link = null,
    )

    private fun day(
        day: NwsForecastDay,
        today: LocalDate,
        zone: ZoneId,
        locale: Locale,
    ): SevenDayDay {
        // Each triple holds the visible title, the spoken label and the period, in the order
        // overnight lead, day, night, then unclassified. An unnamed unclassified period shows
        // "Forecast" but is spoken as "Unlabelled period".
        val parts = buildList {
            day.overnightLead?.let { add(Triple("Overnight", "Overnight", it)) }
            day.daytime?.let { add(Triple("Day", "Day", it)) }
            day.night?.let { add(Triple("Night", "Night", it)) }
            day.unclassified.forEach {
                add(Triple(it.name ?: "Forecast", it.name ?: "Unlabelled period", it))
            }
        }
        val isToday = day.date == today
        val longDate = DateTimeFormatter.ofPattern("EEEE, MMMM d", locale).format(day.date)
        val label = if (isToday) "Today, $longDate" else longDate
        // For example, the heading is "Today, Jan 5" for today and "Wed, Jan 5" for other dates.
        val short = if (isToday) {
            "Today, " + DateTimeFormatter.ofPattern("MMM d", locale).format(day.date)
        } else {
            DateTimeFormatter.ofPattern("EEE, MMM d", locale).format(day.date)
        }
        // The label sentence is followed by one sentence per part, joined by spaces, e.g.
        // "Wednesday, January 5. Day forecast …".
        val spokenParts = buildList {
            add("$label.")
            parts.forEach { (_, kind, period) ->
                add(spoken(kind, period))
            }
        }
        return SevenDayDay(
            id = day.date.toString(),
            heading = short,
            parts = parts.map { (label, _, period) -> part(label, period) },
            details = day.periods.map { detail(it, zone) },
            spokenLabel = spokenParts.joinToString(separator = " "),
        )
    }

    private fun part(label: String, period: NwsSevenDayPeriod): SevenDayPart = SevenDayPart(
        title = label,
        temperature = temperatureText(period),
        summary = period.shortForecast,
        chance = period.precipitationChancePercent?.let { "$it%" },
    )

    /**
     * A missing temperature becomes NO_VALUE, which is "—".
     */
    private fun temperatureText(period: NwsSevenDayPeriod): String =
        period.temperature?.let {
            ResortPresenter.temperatureText(it, period.temperatureUnit)
        } ?: SevenDayForecastText.NO_VALUE

    private fun spoken(label: String, period: NwsSevenDayPeriod): String = buildString {
        // A null temperature is spoken as "not available" rather than reading the dash aloud; a
        // short forecast of "Snow" with chance 60 adds ", Snow, 60% chance of precipitation.".
        append(
            if (period.temperature == null) {
                "$label forecast, temperature not available"
            } else {
                "$label forecast ${temperatureText(period)}"
            }
        )
        period.shortForecast?.let { append(", ").append(it) }
        period.precipitationChancePercent?.let {
            append(", ").append(it).append("% chance of precipitation")
        }
        append('.')
    }

    private fun detail(period: NwsSevenDayPeriod, zone: ZoneId): SevenDayDetail {
        // The period's own name wins; isDaytime is used only when the name is null.
        val phase = period.name ?: when (period.isDaytime) {
            true -> "Day"
            false -> "Night"
            null -> "Forecast period"
        }
        // Direction and speed are joined with a space when present, e.g. "SW" and "15 mph" give
        // "Wind SW 15 mph"; with both null, the empty string becomes null and the wind line is
        // dropped.
        val wind = listOfNotNull(period.windDirection, period.windSpeed)
            .joinToString(" ")
            .takeIf { it.isNotEmpty() }
        return SevenDayDetail(
            title = "$phase · ${timeRange(period, zone)}",
            temperatureLine = if (period.temperature == null) {
                "Forecast temperature not available"
            } else {
                "Forecast ${temperatureText(period)}"
            },
            description = period.detailedForecast ?: SevenDayForecastText.NO_DETAIL,
            wind = wind?.let { "Wind $it" },
        )
    }

    private fun timeRange(period: NwsSevenDayPeriod, zone: ZoneId): String =
        "${clock(period.start, zone)}–${clock(period.end, zone)}"

    /**
     * This is 12-hour text with minutes only when non-zero: 00:00 gives "12am", 12:00 gives "12pm"
     * and 13:30 gives "1:30pm"; Locale.ROOT keeps the minute digits ASCII.
     */
    private fun clock(instant: Instant, zone: ZoneId): String {
        val time = instant.atZone(zone)
        val hour = (time.hour % HALF_DAY).let { if (it == 0) HALF_DAY else it }
        val minutes = if (time.minute == 0) "" else ":%02d".format(Locale.ROOT, time.minute)
        return "$hour$minutes${if (time.hour < HALF_DAY) "am" else "pm"}"
    }

    /**
     * Null when the forecast zone uses the phone's current offset; otherwise plain-English zone text.
     */
    private fun zoneCaption(
        forecastZone: ZoneId,
        deviceZone: ZoneId,
        now: Instant,
        locale: Locale,
    ): String? =
        if (forecastZone.rules.getOffset(now) == deviceZone.rules.getOffset(now)) null
        else "Times are local to the forecast location (${StationForecastPresenter.zoneName(now, forecastZone, locale)})."

    /**
     * HALF_DAY does two jobs: it wraps the hour into 1–12 and splits am from pm.
     */
    private const val HALF_DAY = 12
}
