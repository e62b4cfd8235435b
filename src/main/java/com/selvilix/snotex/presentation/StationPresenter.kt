/*
 * Turns a station's snow data into dashboard row models and into one status for the whole
 * dashboard. row combines three inputs: the latest depth, the depth change over the observation
 * window, and freshness judged against today in the station's zone. dashboardRow builds on row and
 * adds a temperature line and a short forecast text for the current hour. Every "today" comes from
 * stationToday, so the station zone, or the clock's zone when the station has none, decides which
 * day counts. dashboardStatus judges each entry's freshness the same way and passes the results,
 * together with the connection state, to DashboardFreshness.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.DashboardState
import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.domain.ConnectionState
import com.selvilix.snotex.domain.DashboardFreshness
import com.selvilix.snotex.domain.DashboardFreshnessInput
import com.selvilix.snotex.domain.DataStatus
import com.selvilix.snotex.domain.DepthStatus
import com.selvilix.snotex.domain.FreshnessLine
import com.selvilix.snotex.domain.FreshnessLinePresenter
import com.selvilix.snotex.domain.FreshnessTone
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.NwsForecastSelection
import com.selvilix.snotex.domain.ObservationFreshness
import com.selvilix.snotex.domain.SnowDepthFormat
import com.selvilix.snotex.domain.SnowDepthTrendRule
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.TemperatureFormat
import com.selvilix.snotex.domain.TrendDeltaCalculator
import com.selvilix.snotex.domain.depthObservations
import com.selvilix.snotex.domain.depthStatus
import com.selvilix.snotex.domain.forecastPoint
import com.selvilix.snotex.domain.zoneIdOrNull
import java.text.NumberFormat
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.util.Locale

/**
 * Dashboard-row presentation.
 *
 * The row shows the **latest available** snow depth — never claiming today's observation when the
 * station hasn't reported one yet. "Today" is taken in the station's time zone.
 */
object StationPresenter {
    /**
     * The change must be strictly greater than this value to get a label. For example, a change of
     * 0.05 or any loss gets no label, while 0.3 does.
     */
    private const val MIN_GAIN_TO_SHOW_INCHES = 0.05

    fun row(entry: StationEntry, clock: Clock, locale: Locale = Locale.getDefault()): StationRowModel {
        val latest = entry.latest
        val today = stationToday(entry, clock)
        // The delta may be null; the trend then starts as UNKNOWN and no window change is passed
        // on.
        val delta = TrendDeltaCalculator.delta(entry.depthObservations())
        val isStale = ObservationFreshness.evaluate(
            latest = latest,
            now = clock.instant(),
            today = today
        ).isStale
        // The row's trend is whatever SnowDepthTrendRule returns from the computed trend, current
        // depth, window change and staleness, not delta.trend taken directly.
        val trend = SnowDepthTrendRule.presentedTrend(
            computed = delta?.trend ?: SnowTrend.UNKNOWN,
            currentDepthInches = latest?.depthInches,
            windowChangeInches = delta?.deltaInches,
            observationIsStale = isStale
        )

        // For example, a change of 1.2 over a window titled "24 hr" gives tenthsInches(1.2)
        // followed by `" last 24 hr`; a change of 0.04 gives null.
        val trendLine = delta
            ?.takeIf { it.deltaInches > MIN_GAIN_TO_SHOW_INCHES }
            ?.let { d ->
                "${SnowDepthFormat.tenthsInches(d.deltaInches)}\" last ${d.displayWindowTitle}"
            }

        val elevationText = elevationText(entry.station.elevationFeet, locale)
        val status = entry.depthStatus()
        // The when covers all four depth statuses, and the elevation text is added in every case.
        val depthText = when (status) {
            is DepthStatus.Reported -> "${SnowDepthFormat.wholeInches(status.depth.depthInches)}\" snow • $elevationText"
            DepthStatus.NotReported -> "No snow depth reported • $elevationText"
            is DepthStatus.Unavailable, DepthStatus.NotLoaded -> "Snow: N/A • $elevationText"
        }
        // Only a reported depth gets the regular freshness line; the other statuses show a warning
        // built from a failure, or nothing.
        val freshnessLine = when (status) {
            is DepthStatus.Reported -> freshnessLine(entry, clock, locale)
            is DepthStatus.Unavailable -> FreshnessLine(
                text = MissingDataText.cardFailure(status.failure),
                tone = FreshnessTone.WARNING
            )
            // A depth that is not reported shows a warning only if the last refresh recorded a
            // failure; otherwise there is no freshness line.
            DepthStatus.NotReported -> entry.lastRefreshFailure?.let {
                FreshnessLine(
                    text = MissingDataText.cardFailure(it),
                    tone = FreshnessTone.WARNING
                )
            }
            DepthStatus.NotLoaded -> null
        }

        return StationRowModel(
            stationId = entry.station.id,
            name = entry.station.name,
            state = entry.station.state,
            depthLine = depthText,
            trend = trend,
            deltaLabel = trendLine,
            freshness = freshnessLine
        )
    }

    /** Row that also carries the temperature line and the current-hour forecast hint. */
    fun dashboardRow(
        entry: StationEntry,
        clock: Clock,
        forecast: ForecastEntry?,
        offline: Boolean,
        locale: Locale = Locale.getDefault()
    ): StationRowModel {
        val temperature = entry.supplemental?.temperatureFahrenheit
        // The temperature reading is wrapped in a LatestDepth so that the depth freshness logic
        // can date it; depthInches holds the temperature value here. The source counts as
        // unreachable if the entry came from a stale cache or the temperature is flagged
        // unavailable. There is no temperature line if FreshnessLinePresenter returns null.
        val tempLine = temperature?.let { reading ->
            val latest = LatestDepth(
                depthInches = reading.value,
                observedOn = reading.day,
                observedAt = reading.observedAt,
                source = reading.source
            )
            FreshnessLinePresenter.line(
                latest = latest,
                now = clock.instant(),
                today = stationToday(entry, clock),
                stationZone = entry.station.zoneIdOrNull(),
                lastRefreshFailed = entry.lastRefreshFailed,
                locale = locale,
                sourceUnreachable = entry.servedFromStaleCache ||
                    entry.supplemental?.temperatureUnavailable == true
            )?.let { freshness ->
                FreshnessLine(
                    text = "Temperature ${TemperatureFormat.fahrenheit(reading.value)} · ${freshness.text}",
                    tone = freshness.tone
                )
            }
        }

        val document = forecast?.document
        // now is read once, so the age check and the period selection use the same instant.
        val now = clock.instant()
        // The forecast hint is shown only for a successful download that is still within the cache lifetime.
        val forecastText = if (document != null && forecast?.lastFailure == null
            && !document.fetchedAt.isAfter(now)
            && Duration.between(document.fetchedAt, now)
                < ForecastRepository.CACHE_TTL
        ) {
            // A short forecast that is blank or only "—" after trimming gives no hint at all.
            document.let {
                NwsForecastSelection.currentPeriod(it.periods, now)
                    ?.shortForecast
                    ?.trim()
                    ?.takeIf { p -> p.isNotEmpty() && p != "—" }
            }?.let { short ->
                if (offline) "NWS forecast (saved offline): $short" else "NWS forecast: $short"
            }
        } else null

        // The plain row is built in full first, and then the temperature line, forecast text and
        // forecast point are copied onto it.
        return row(entry, clock, locale).copy(
            temperature = tempLine,
            forecast = forecastText,
            forecastPoint = entry.station.forecastPoint()
        )
    }

    /**
     * A missing newer depth and a stale cache are passed on as separate flags, so
     * FreshnessLinePresenter can word each case on its own.
     */
    fun freshnessLine(entry: StationEntry, clock: Clock, locale: Locale = Locale.getDefault()): FreshnessLine? =
        FreshnessLinePresenter.line(
            latest = entry.latest,
            now = clock.instant(),
            today = stationToday(entry, clock),
            stationZone = entry.station.zoneIdOrNull(),
            lastRefreshFailed = entry.lastRefreshFailed,
            locale = locale,
            noNewerDepth = entry.depthNotReported,
            sourceUnreachable = entry.servedFromStaleCache
        )

    /**
     * The integer format rounds and groups by locale. For example, 8123.6 in a US locale gives
     * 8,124', and null gives "Elevation: N/A".
     */
    fun elevationText(feet: Double?, locale: Locale = Locale.getDefault()): String =
        feet?.let { "${NumberFormat.getIntegerInstance(locale).format(it)}'" } ?: "Elevation: N/A"

    /**
     * Uses the state's entries and connection through the list overload below.
     */
    fun dashboardStatus(state: DashboardState, clock: Clock): DataStatus? =
        dashboardStatus(state.entries, state.connection, clock)

    /**
     * Each entry is judged against its own station's today, so on one dashboard stations in
     * different zones can be on different dates.
     */
    fun dashboardStatus(entries: List<StationEntry>, connection: ConnectionState, clock: Clock): DataStatus? =
        DashboardFreshness.status(
            inputs = entries.map { entry ->
                DashboardFreshnessInput(
                    freshness = ObservationFreshness.evaluate(
                        latest = entry.latest,
                        now = clock.instant(),
                        today = stationToday(entry, clock)
                    ),
                    lastRefreshFailed = entry.lastRefreshFailed,
                    lastFetchedAt = entry.lastFetchedAt
                )
            },
            connection = connection
        )

    /** Today's date in the station's time zone; falls back to the clock's zone when the station has none. */
    internal fun stationToday(entry: StationEntry, clock: Clock) =
        LocalDate.now(clock.withZone(entry.station.zoneIdOrNull() ?: clock.zone))
}
