/*
 * Turns the latest depth reading into one line of freshness text with a tone, or null when there
 * is no reading or ObservationFreshness reports it Unknown. The public line asks
 * ObservationFreshness.evaluate to classify the reading, writes a base text for the Current or
 * Stale case, and hands it to the private line, which appends the status notes. The date-only
 * overload wraps a bare date in a LatestDepth and goes through the same path.
 */
package com.selvilix.snotex.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object FreshnessLinePresenter {
    fun line(
        latest: LatestDepth?,
        now: Instant,
        today: LocalDate,
        stationZone: ZoneId?,
        lastRefreshFailed: Boolean,
        locale: Locale = Locale.getDefault(),
        noNewerDepth: Boolean = false,
        sourceUnreachable: Boolean = false,
    ): FreshnessLine? {
        // A missing reading yields no line, so ObservationFreshness.evaluate is never called.
        latest ?: return null
        val at = latest.observedAt
        return when (val freshness = ObservationFreshness.evaluate(latest, now, today)) {
            is ObservationFreshness.Current -> line(
                latest = latest,
                text = if (at != null) {
                    "Observed " + ObservationTimeText.relative(at, now, stationZone, locale)
                } else {
                    // Only the calendar-day gap is available here: 0 gives "today", 1 gives
                    // "yesterday", and any larger gap shows the month and day.
                    when (freshness.daysBehind) {
                        // Without observedAt only the local dates can be compared.
                        0 -> "Observed today"
                        1 -> "Observed yesterday"
                        else -> "Observed " + monthDay(latest.observedOn, locale)
                    }
                },
                lastRefreshFailed = lastRefreshFailed,
                stale = freshness.isStale,
                noNewerDepth = noNewerDepth,
                sourceUnreachable = sourceUnreachable,
            )
            is ObservationFreshness.Stale -> {
                // The month and day come from the observation instant in the station zone; with no
                // instant, or a null result from ObservationTimeText.monthDay, the local
                // observedOn date is used instead. A daysBehind of 9 makes the text end in "· 9
                // days ago".
                val time = (if (at != null) ObservationTimeText.monthDay(at, stationZone, locale) else null)
                    ?: monthDay(latest.observedOn, locale)
                line(
                    latest = latest,
                    text = "Observed $time · ${freshness.daysBehind} days ago",
                    lastRefreshFailed = lastRefreshFailed,
                    stale = freshness.isStale,
                    noNewerDepth = noNewerDepth,
                    sourceUnreachable = sourceUnreachable,
                )
            }
            ObservationFreshness.Unknown -> null
        }
    }

    /**
     * Notes follow a fixed order: daily value, source unreachable, couldn't update, no newer
     * depth. A fresh daily reading whose refresh failed gives "Observed today · daily value ·
     * couldn't update" with WARNING tone. The daily note alone leaves the tone NORMAL.
     */
    private fun line(
        latest: LatestDepth,
        text: String,
        lastRefreshFailed: Boolean,
        stale: Boolean,
        noNewerDepth: Boolean,
        sourceUnreachable: Boolean,
    ): FreshnessLine = FreshnessLine(
        text = listOfNotNull(
            text,
            if (latest.source == ReadingSource.DAILY) DAILY_VALUE else null,
            if (sourceUnreachable) SOURCE_UNREACHABLE else null,
            if (lastRefreshFailed) COULD_NOT_UPDATE else null,
            if (noNewerDepth) NO_NEWER_DEPTH else null,
        ).joinToString(" · "),
        tone = if (stale || lastRefreshFailed || sourceUnreachable || noNewerDepth) FreshnessTone.WARNING else FreshnessTone.NORMAL,
    )

    /** Date-only variant: builds a LatestDepth from [observedOn] alone, without time of day or zone. */
    fun line(
        observedOn: LocalDate?,
        today: LocalDate,
        lastRefreshFailed: Boolean,
        locale: Locale = Locale.getDefault(),
        noNewerDepth: Boolean = false,
    ): FreshnessLine? = observedOn?.let {
        // sourceUnreachable is not passed here, so it keeps its default of false.
        line(
            latest = LatestDepth(0.0, it),
            now = Instant.EPOCH,
            today = today,
            stationZone = null,
            lastRefreshFailed = lastRefreshFailed,
            locale = locale,
            noNewerDepth = noNewerDepth,
        )
    }

    /**
     * The "MMM d" pattern gives a locale-dependent short month name and day with no year.
     */
    private fun monthDay(day: LocalDate, locale: Locale): String =
        day.format(DateTimeFormatter.ofPattern("MMM d", locale))

    // Note appended when no newer depth has been reported.
    private const val NO_NEWER_DEPTH: String = "no newer depth reported"

    // Note appended when the source could not be reached.
    const val SOURCE_UNREACHABLE: String = "source unreachable"

    // Note appended for a daily-value reading.
    const val DAILY_VALUE: String = "daily value"

    // Note appended when the last refresh failed.
    private const val COULD_NOT_UPDATE: String = "couldn't update"
}
