/*
 * Builds the Station Detail screen model from one station entry, the offline flag, a clock and a
 * locale. model builds the subtitle and station info rows first, because every return path uses
 * them. It returns an empty-state model when there is no daily depth, SWE or temperature value.
 * Otherwise it adds current-reading rows and the 24-hour and 48-hour hourly panels, plus a daily
 * change block and chart when daily depth observations exist. The helpers build one part each, and
 * the object keeps no state between calls, so the same inputs give the same model.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DataStatusText
import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.HourlyTrendDeltaCalculator
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.ObservationFreshness
import com.selvilix.snotex.domain.ObservationTimeText
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.SnowDepthFormat
import com.selvilix.snotex.domain.SnowDepthTrendRule
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.TemperatureFormat
import com.selvilix.snotex.domain.TrendDeltaCalculator
import com.selvilix.snotex.domain.depthObservations
import com.selvilix.snotex.domain.hourlyDepthObservations
import com.selvilix.snotex.domain.zoneIdOrNull

import java.text.NumberFormat
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Turns one station plus app status into the Station Detail layout contract. */
object StationDetailPresenter {

    /**
     * Placeholder put in a row's value wherever there is nothing to show, so a row is never blank.
     */
    private const val NO_VALUE = "—"

    fun model(
        entry: StationEntry,
        isOffline: Boolean,
        clock: Clock,
        locale: Locale = Locale.getDefault(),
    ): StationDetailModel {
        val station = entry.station
        val observations = entry.depthObservations()
        // A station with only an SWE or temperature value still counts as having readings, so it
        // gets the full layout with the depth row showing the placeholder.
        val hasReadings = observations.isNotEmpty() ||
            entry.supplemental?.sweInches != null ||
            entry.supplemental?.temperatureFahrenheit != null

        // Blank states and missing elevations are dropped before joining, so for state "UT" and
        // 8500 ft this gives "UT • 8,500 ft", and with neither it is an empty string.
        val subtitle = listOfNotNull(
            station.state?.takeIf { it.isNotBlank() },
            station.elevationFeet?.let { feet -> elevationText(feet, locale) },
        ).joinToString(" • ")

        // Always four rows in fixed order, each falling back to the placeholder, unlike the
        // subtitle which omits missing parts.
        val info = buildList {
            add(DetailRow("Station ID", station.id))
            add(DetailRow("State", station.state?.takeIf { it.isNotBlank() } ?: NO_VALUE))
            add(
                DetailRow(
                    "Elevation",
                    station.elevationFeet?.let { feet -> elevationText(feet, locale) } ?: NO_VALUE,
                )
            )
            add(DetailRow("Time zone", station.timeZoneId?.takeIf { it.isNotBlank() } ?: NO_VALUE))
        }

        // This return leaves hourly unset, so a station with nothing to show gets no hourly
        // tabs.
        if (!hasReadings) {
            val lastFailure = entry.lastRefreshFailure
            // The first matching case wins, so a depth-not-reported flag outranks any refresh
            // failure, and a network failure while offline reads as offline rather than as an
            // unreachable service.
            val (reason, message) = when {
                entry.depthNotReported ->
                    DetailEmptyReason.NO_DEPTH_REPORTED to
                        "This station didn't report a snow depth. Not every SNOTEL station measures " +
                        "depth, and a sensor can be offline. SnoTeX shows what the station reports and " +
                        "doesn't fill in a missing value."

                // Must stay above the general Network case, or an offline device would be told the
                // service is unreachable.
                lastFailure is RefreshFailure.Network && isOffline ->
                    DetailEmptyReason.OFFLINE to
                        "You're offline, and this station hasn't been downloaded yet. " +
                        "Connect, then pull down to refresh."

                lastFailure is RefreshFailure.Network ->
                    DetailEmptyReason.SERVICE_UNREACHABLE to MissingDataText.detailFailure(lastFailure)

                lastFailure is RefreshFailure.Http ->
                    DetailEmptyReason.SERVER_ERROR to MissingDataText.detailFailure(lastFailure)

                lastFailure is RefreshFailure.Unreadable ->
                    DetailEmptyReason.UNREADABLE to MissingDataText.detailFailure(lastFailure)

                lastFailure is RefreshFailure.Unexpected ->
                    DetailEmptyReason.FAILED to MissingDataText.detailFailure(lastFailure)

                lastFailure is RefreshFailure.SourceUnavailable ->
                    DetailEmptyReason.SOURCE_UNAVAILABLE to MissingDataText.detailFailure(lastFailure)

                // Reached when no earlier case matched, so an offline device with no recorded
                // failure still gets the offline text instead of Loading.
                isOffline ->
                    DetailEmptyReason.OFFLINE to
                        "You're offline, and this station hasn't been downloaded yet. " +
                        "Connect, then pull down to refresh."

                else ->
                    DetailEmptyReason.LOADING to "Loading…"
            }
            // The empty-state model carries only the name, subtitle, reason, message and station
            // rows; all reading rows and the chart are empty or null.
            return StationDetailModel(
                name = station.name,
                subtitle = subtitle,
                emptyReason = reason,
                emptyMessage = message,
                latestRows = emptyList(),
                changeRows = emptyList(),
                chart = null,
                chartMessage = null,
                stationRows = info,
            )
        }

        val latest = entry.latest
        // Read once so every age, freshness and hourly-window check in this call measures against
        // the same instant.
        val now = clock.instant()
        val today = StationPresenter.stationToday(entry, clock)
        val zone = station.zoneIdOrNull()
        // Evaluated even when latest is null; its staleness drives both the Observed highlight and
        // the daily trend.
        val freshness = ObservationFreshness.evaluate(latest, now, today)

        val currentRows = buildList {
            add(
                if (latest != null) {
                    DetailRow("Snow depth", "${SnowDepthFormat.tenthsInches(latest.depthInches)} in")
                } else {
                    // The note appears only when the station explicitly reported no depth;
                    // otherwise a missing depth shows just the placeholder.
                    DetailRow(
                        "Snow depth",
                        NO_VALUE,
                        note = if (entry.depthNotReported) "No snow depth reported" else null,
                    )
                }
            )
            // fetched is false when no supplemental block exists at all, which makes
            // supplementalRow show a bare placeholder with no note.
            add(
                supplementalRow(
                    label = "Snow water equivalent",
                    reading = entry.supplemental?.sweInches,
                    fetched = entry.supplemental != null,
                    routeUnavailable = entry.supplemental?.sweUnavailable == true,
                    depth = latest,
                    zone = zone,
                    locale = locale,
                    format = { value -> "${SnowDepthFormat.tenthsInches(value)} in" },
                )
            )
            add(
                supplementalRow(
                    label = "Temperature",
                    reading = entry.supplemental?.temperatureFahrenheit,
                    fetched = entry.supplemental != null,
                    routeUnavailable = entry.supplemental?.temperatureUnavailable == true,
                    depth = latest,
                    zone = zone,
                    locale = locale,
                    format = { value -> TemperatureFormat.fahrenheit(value) },
                )
            )
            // Staleness is carried by the Observed row's highlight.
            if (latest != null) {
                add(observedRow(latest, freshness, entry, now, zone, locale))
            }
        }

        // Hourly panels exist only when there is a latest depth or saved hourly history, and then
        // always both windows, 24 hours before 48.
        val hourly = if (latest != null || entry.hourlyHistory.isNotEmpty()) {
            listOf(HistoryWindow.HOURS_24, HistoryWindow.HOURS_48).map { window ->
                hourlyPanel(window, entry, isOffline, now, today, zone, locale)
            }
        } else {
            emptyList()
        }
        // Reached when only supplemental values or a latest depth exist without daily
        // observations: current rows and hourly panels are kept, but there is no daily change
        // block or chart.
        if (observations.isEmpty()) {
            return StationDetailModel(
                name = station.name,
                subtitle = subtitle,
                emptyReason = null,
                emptyMessage = null,
                latestRows = currentRows,
                changeRows = emptyList(),
                chart = null,
                chartMessage = null,
                stationRows = info,
                hourly = hourly,
            )
        }

        // A null delta means the daily history can't support a change, which yields the
        // placeholder "Change over 7 days" row and an UNKNOWN computed trend.
        val delta = TrendDeltaCalculator.delta(observations)
        // The shown trend may differ from the computed one, since the rule also weighs the current
        // depth, the window change and whether the observation is stale.
        val trend = SnowDepthTrendRule.presentedTrend(
            computed = delta?.trend ?: SnowTrend.UNKNOWN,
            currentDepthInches = latest?.depthInches,
            windowChangeInches = delta?.deltaInches,
            observationIsStale = freshness.isStale,
        )
        val trendRows = listOf(
            if (delta != null) {
                // The note spans the two days the delta compared, for example "Mar 1 → Mar 8".
                DetailRow(
                    label = "Change over ${delta.spanDays} days",
                    value = SnowDepthFormat.signedTenths(delta.deltaInches) + " in",
                    note = "${delta.baselineDay.monthDay(locale)} → ${delta.latestDay.monthDay(locale)}",
                )
            } else {
                DetailRow("Change over 7 days", NO_VALUE, "Not enough history")
            },
            DetailRow("Trend", trendWord(trend)),
        )

        val chart = SnowHistoryChartBuilder.build(observations, locale)
        // Fewer than two readings make no series, so explain instead.
        val chartMessage = when {
            // No message when there is no chart or when it has two or more readings; a chart with
            // fewer than two readings gets the offline wording when offline, else the one-reading
            // wording.
            chart == null || chart.readingCount >= 2 -> null
            isOffline -> "Offline. No cached history yet."
            else -> "Only one reading is available so far."
        }

        return StationDetailModel(
            name = station.name,
            subtitle = subtitle,
            emptyReason = null,
            emptyMessage = null,
            latestRows = currentRows,
            changeRows = trendRows,
            chart = chart,
            chartMessage = chartMessage,
            stationRows = info,
            hourly = hourly,
        )
    }

    /** One hourly window's chart, status message and change-over-window trend rows. */
    private fun hourlyPanel(
        window: HistoryWindow,
        entry: StationEntry,
        isOffline: Boolean,
        now: Instant,
        today: LocalDate,
        zone: ZoneId?,
        locale: Locale,
    ): HourlyHistoryPanel {
        // Throws IllegalArgumentException if the window has no hour count; model only passes
        // HOURS_24 and HOURS_48.
        val hours = requireNotNull(window.hours)
        val failure = entry.hourlyFailure
        // Nothing fetched yet and no failure reported: still loading, or offline with nothing saved.
        if (entry.hourlyFetchedAt == null && !entry.hourlyRouteUnavailable && failure == null) {
            // Offline here is shown as a warning, while plain loading is not.
            return if (isOffline) {
                HourlyHistoryPanel(
                    window = window,
                    chart = null,
                    message = "You're offline, and no hourly readings for this station are saved yet. 7d shows the saved daily history.",
                    isWarning = true,
                    changeRows = emptyList(),
                )
            } else {
                HourlyHistoryPanel(
                    window = window,
                    chart = null,
                    message = "Loading hourly readings…",
                    isWarning = false,
                    changeRows = emptyList(),
                )
            }
        }
        val observations = entry.hourlyDepthObservations()
        val fetchedAt = entry.hourlyFetchedAt
        // Oldest instant covered by the 72-hour hourly download.
        val historyWindowStart = fetchedAt?.minus(Duration.ofHours(HourlySnowChartBuilder.DOWNLOADED_HOURS.toLong()))
        // The chart is built only once a download time is known, and the builder is bounded by the
        // downloaded range ending at fetchedAt.
        val chart = if (fetchedAt != null && historyWindowStart != null) {
            HourlySnowChartBuilder.build(observations, hours, now, zone, locale, historyWindowStart, fetchedAt)
        } else {
            null
        }

        val latest = entry.latest
        val latestIsDaily = latest?.source == ReadingSource.DAILY
        // Message parts are joined with spaces in this order: route unavailable, failure, no
        // readings, stale cache, single reading, daily latest.
        val message = buildList {
            if (entry.hourlyRouteUnavailable) {
                add("Hourly readings aren't available from SnoTeX's data service right now. 7d shows the daily history.")
            }
            failure?.let {
                // first load ever vs a failed update of lines that are already on screen
                add(if (fetchedAt != null) HourlyText.updateFailed(it) else HourlyText.loadFailed(it))
            }
            // A null chart with a known fetch time means the download finished but held no usable
            // depth readings for the builder.
            if (chart == null && fetchedAt != null) {
                add("No hourly snow-depth readings from this station in the last 72 hours.")
            }
            if (chart != null && entry.hourlyServedFromStaleCache) {
                add("SnoTeX's data service couldn't reach the station network, so these are the last hourly readings it had saved.")
            }
            if (chart != null && chart.readingCount == 1) {
                add("Only one reading in these $hours hours.")
            }
            // The latest depth is a daily value, so it isn't on this hourly curve.
            if (latestIsDaily) {
                add("This station's latest depth is a daily value, not an hourly reading.")
            }
        }.joinToString(" ")
        // A missing-data or single-reading message alone is not a warning; only a reported
        // failure, an unavailable route or a stale cached chart set isWarning.
        val hasReportedFailure = failure != null || entry.hourlyRouteUnavailable
        val servedFromSavedCache = chart != null && entry.hourlyServedFromStaleCache
        val fallbackMessageIsUnavailable = hasReportedFailure || servedFromSavedCache

        // Without a chart there is nothing to compute a change from, so the panel carries only its
        // message.
        if (chart == null) {
            return HourlyHistoryPanel(
                window = window,
                chart = null,
                message = message.ifEmpty { null },
                isWarning = fallbackMessageIsUnavailable,
                changeRows = emptyList(),
            )
        }

        // Change over this window; null when the readings can't support it.
        val delta = HourlyTrendDeltaCalculator.delta(observations, hours)
        // Anchor the trend on the window's newest reading and that reading's freshness.
        val anchor = observations.maxBy { it.observedAt.toInstant() }
        // Freshness is judged on the anchor reading's own time and station day, not on
        // entry.latest, which may be a daily value.
        val anchorFreshness = ObservationFreshness.evaluate(
            latest = LatestDepth(
                anchor.depthInches,
                ObservationTimeText.stationDay(anchor.observedAt, zone),
                anchor.observedAt,
            ),
            now = now,
            today = today,
        )
        val trend = SnowDepthTrendRule.presentedTrend(
            computed = delta?.trend ?: SnowTrend.UNKNOWN,
            currentDepthInches = anchor.depthInches,
            windowChangeInches = delta?.deltaInches,
            observationIsStale = anchorFreshness.isStale,
        )
        val trendRows = listOf(
            if (delta != null) {
                // Both ends are shown in the zone of the chart's last slot, and the builder's " –
                // " separator is swapped for the arrow used by the daily change row.
                DetailRow(
                    label = "Change over $hours hours",
                    value = SnowDepthFormat.signedTenths(delta.deltaInches) + " in",
                    note = HourlySnowChartBuilder.span(
                        from = delta.baselineAt.atZoneSameInstant(chart.slots.last().time.zone),
                        to = delta.latestAt.atZoneSameInstant(chart.slots.last().time.zone),
                        locale = locale,
                    ).replace(" – ", " → "),
                )
            } else {
                // Tell apart a baseline older than the download from a missing reading inside it.
                val baselineAt = anchor.observedAt.toInstant().minus(Duration.ofHours(hours.toLong()))
                // Worked case: for 48 hours with the newest reading 30 hours before fetchedAt, the
                // baseline falls 78 hours before fetchedAt, earlier than the 72-hour start, so the
                // first note is chosen.
                val baselineIsBeforeFetchWindow =
                    historyWindowStart != null && baselineAt.isBefore(historyWindowStart)
                DetailRow(
                    label = "Change over $hours hours",
                    value = NO_VALUE,
                    note = if (baselineIsBeforeFetchWindow) {
                        "Earlier than the 72 hours SnoTeX downloads"
                    } else {
                        "No reading $hours hours before the newest"
                    },
                )
            },
            DetailRow("Trend", trendWord(trend)),
        )
        return HourlyHistoryPanel(
            window = window,
            chart = chart,
            message = message.ifEmpty { null },
            isWarning = fallbackMessageIsUnavailable,
            changeRows = trendRows,
        )
    }

    /**
     * A supplemental reading row. Without supplemental data ([fetched] false) the row has no note;
     * [routeUnavailable] marks the data service reporting the element as unavailable.
     */
    private fun supplementalRow(
        label: String,
        reading: DatedReading?,
        fetched: Boolean,
        routeUnavailable: Boolean,
        depth: LatestDepth?,
        zone: ZoneId?,
        locale: Locale,
        format: (Double) -> String,
    ): DetailRow {
        // With no value the note depends on why: no supplemental data gives no note, an
        // unavailable route gives the unavailable note, and otherwise "No current reading".
        if (reading == null) {
            val note = when {
                !fetched -> null
                routeUnavailable -> "Unavailable from the data service"
                else -> "No current reading"
            }
            return DetailRow(label, NO_VALUE, note, isWarning = routeUnavailable)
        }
        // isWarning follows routeUnavailable even when a value exists, and the as-of note receives
        // the latest depth, zone and route flag along with the reading.
        return DetailRow(
            label = label,
            value = format(reading.value),
            note = ObservationNotes.asOf(reading, depth, zone, locale, routeUnavailable),
            isWarning = routeUnavailable,
        )
    }

    private fun observedRow(
        latest: LatestDepth,
        freshness: ObservationFreshness,
        entry: StationEntry,
        now: Instant,
        zone: ZoneId?,
        locale: Locale,
    ): DetailRow {
        val observedAt = latest.observedAt
        // An exact observation instant is preferred; otherwise the freshness day count gives
        // "today", "yesterday" or "N days ago", so 3 days behind reads "3 days ago".
        val relative = when {
            observedAt != null -> DataStatusText.relativeAge(observedAt.toInstant(), now)
            freshness is ObservationFreshness.Current ->
                when (freshness.daysBehind) {
                    0 -> "today"
                    1 -> "yesterday"
                    else -> "${freshness.daysBehind} days ago"
                }
            freshness is ObservationFreshness.Stale -> "${freshness.daysBehind} days ago"
            else -> null
        }
        // Present flags are joined with " · ", for example "2 hours ago · daily value"; when none
        // apply the note is null rather than an empty string.
        val flags = listOfNotNull(
            relative,
            "daily value".takeIf { latest.source == ReadingSource.DAILY },
            "source unreachable".takeIf { entry.servedFromStaleCache },
            "couldn't update".takeIf { entry.lastRefreshFailed },
            "no newer depth reported".takeIf { entry.depthNotReported },
        ).joinToString(" · ").ifEmpty { null }

        // Full date and time when the instant is known; date only otherwise.
        val timestamp = observedAt?.let { ObservationTimeText.full(it, zone, locale) }
            ?: latest.observedOn.format(DateTimeFormatter.ofPattern("MMM d, yyyy", locale))
        // Highlighted on staleness, a failed refresh, an unreported depth or a stale cache, but
        // not for a daily value alone.
        val highlighted = freshness.isStale || entry.lastRefreshFailed || entry.depthNotReported ||
            entry.servedFromStaleCache
        return DetailRow(
            label = "Observed",
            value = timestamp,
            note = flags,
            isWarning = highlighted,
        )
    }

    /**
     * Shared by the daily and hourly trend rows so both use the same words.
     */
    internal fun trendWord(trend: SnowTrend): String = when (trend) {
        SnowTrend.RISING -> "Rising"
        SnowTrend.FALLING -> "Falling"
        SnowTrend.STABLE -> "Stable"
        SnowTrend.UNKNOWN -> "Unknown"
    }

    /**
     * The integer format rounds the feet and adds locale grouping, so 8500.4 gives "8,500 ft" in a
     * US locale.
     */
    private fun elevationText(feet: Double, locale: Locale): String =
        NumberFormat.getIntegerInstance(locale).format(feet) + " ft"

    /**
     * Short month and day in the given locale, for example "Mar 8", used for the daily change
     * note.
     */
    private fun LocalDate.monthDay(locale: Locale): String =
        format(DateTimeFormatter.ofPattern("MMM d", locale))
}
