package com.selvilix.snotex.domain

import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Picks the hourly periods worth showing from a parsed NWS forecast: the period covering the
 * current instant and the next few hours after it.
 *
 * Everything here is a pure function of the parsed periods and an instant.
 */
object NwsForecastSelection {

    /**
     * The period covering [now], or null when none does.
     *
     * If several periods cover [now], the one with the latest start wins.
     */
    fun currentPeriod(periods: List<NwsHourlyPeriod>, now: Instant): NwsHourlyPeriod? =
        periods
            .filter { it.covers(now) }
            .maxByOrNull { it.start }

    /**
     * The next [hours] periods that begin after [now], one per start time.
     *
     * Strictly after rather than at-or-after, so this never repeats what [currentPeriod] shows.
     * Deduplicated on start time as well, so two periods published for the same hour are shown
     * only once.
     */
    fun upcoming(periods: List<NwsHourlyPeriod>, now: Instant, hours: Int): List<NwsHourlyPeriod> {
        // Kotlin's take throws on a negative count, so zero or negative hours return an empty list
        // before reaching it.
        if (hours <= 0) return emptyList()
        // Sorting comes before the filter and take so the nearest hours are kept. Because the sort
        // is stable, distinctBy keeps whichever same-start period came first in the input.
        return periods
            .sortedBy { it.start }
            .filter { it.start.isAfter(now) }
            .distinctBy { it.start }
            .take(hours)
    }

    /**
     * The current hour as a [NwsCurrentForecast], or null when [now] falls outside every period.
     *
     * The display zone prefers a zone id the document named, then [fallbackZone], and finally the
     * fixed offset carried by the first period that has one.
     */
    fun current(
        document: NwsForecastDocument,
        now: Instant,
        isStale: Boolean,
        fallbackZone: ZoneId? = null,
    ): NwsCurrentForecast? {
        val period = currentPeriod(document.periods, now) ?: return null
        // This offset comes from the first period that carries one, which need not be the current
        // period.
        val offsetSeconds = document.periods.firstNotNullOfOrNull { it.startOffsetSeconds }
        // The offset is left out of this first call so a bad or blank document zone id falls to
        // fallbackZone before the offset.
        val zone = displayZone(document.timeZoneId, null)
            ?: fallbackZone
            ?: displayZone(null, offsetSeconds)
        return NwsCurrentForecast(
            period = period,
            issuedAt = document.issuedAt,
            fetchedAt = document.fetchedAt,
            zone = zone,
            isStale = isStale,
        )
    }

    /**
     * Resolves a display zone from whatever the document carried.
     *
     * A well-formed zone id wins. A blank or unparseable one falls through to the fixed offset, and
     * if that is absent or invalid too the result is null.
     */
    fun displayZone(identifier: String?, fallbackOffsetSeconds: Int?): ZoneId? {
        if (!identifier.isNullOrBlank()) {
            try {
                return ZoneId.of(identifier)
            } catch (_: DateTimeException) {
                // Fall through to the fixed offset below.
            }
        }
        return fallbackOffsetSeconds?.let {
            try {
                // Offsets beyond ±18 hours (±64800 seconds) throw here and end as null.
                ZoneOffset.ofTotalSeconds(it)
            } catch (_: DateTimeException) {
                null
            }
        }
    }

    /** One hour. */
    val HOUR: Duration = Duration.ofHours(1)
}
