package com.selvilix.snotex.domain

import java.time.Instant
import java.time.LocalDate

/**
 * One saved station: its identity plus its latest reading, cached history, and refresh bookkeeping.
 *
 * @property station station identity and location
 * @property latest the newest depth reading, if any
 * @property history recent daily snow-depth observations
 * @property lastFetchedAt when this station's data was last fetched
 * @property lastRefreshFailure a refresh-level failure, if the last refresh failed
 * @property depthNotReported true when this station does not report depth
 * @property hourlyHistory recent hourly observations
 * @property hourlyFetchedAt when [hourlyHistory] was last fetched; null if never
 * @property hourlyFailure why the most recent hourly fetch failed, if it did
 * @property hourlyRouteUnavailable the source offers no hourly data for this station
 * @property hourlyServedFromStaleCache the most recent hourly fetch kept the previous hourly snapshot
 */
data class StationEntry(
    val station: Station,
    val latest: LatestDepth? = null,
    val history: List<DepthObservation> = emptyList(),
    val lastFetchedAt: Instant? = null,
    val lastRefreshFailure: RefreshFailure? = null,
    val supplemental: SupplementalReadings? = null,
    val depthNotReported: Boolean = false,
    /** True when the last fetch kept the previous snapshot. */
    val servedFromStaleCache: Boolean = false,
    val hourlyHistory: List<HourlyDepthObservation> = emptyList(),
    val hourlyFetchedAt: Instant? = null,
    val hourlyFailure: RefreshFailure? = null,
    val hourlyRouteUnavailable: Boolean = false,
    val hourlyServedFromStaleCache: Boolean = false
) {
    /** True if this station's last refresh attempt failed. */
    val lastRefreshFailed: Boolean get() = lastRefreshFailure != null
}

/** Deduplicates by date (preferring [StationEntry.latest] over a [StationEntry.history] entry for the same day), ascending. */
fun StationEntry.depthObservations(): List<DepthObservation> {
    val byDate = LinkedHashMap<LocalDate, DepthObservation>()
    // History goes in first so a daily latest for the same day overwrites it.
    history.forEach { byDate[it.day] = it }
    // Only a latest without a time of day, or one from the daily stream, counts as a daily observation.
    latest?.takeIf { it.observedAt == null || it.source == ReadingSource.DAILY }
        ?.let { byDate[it.observedOn] = DepthObservation(it.observedOn, it.depthInches) }
    return byDate.values.sortedBy { it.day }
}

/**
 * Recent hourly observations for the chart, deduplicated by instant ([StationEntry.latest]
 * wins over a history entry at the same instant) and ascending.
 */
fun StationEntry.hourlyDepthObservations(): List<HourlyDepthObservation> {
    val byInstant = LinkedHashMap<Instant, HourlyDepthObservation>()
    // Keying by instant merges the same moment written with different offsets. History goes in
    // first so latest can replace it.
    hourlyHistory.forEach { byInstant[it.observedAt.toInstant()] = it }
    // A latest without a time of day adds nothing here.
    latest?.let { depth ->
        depth.observedAt?.let { byInstant[it.toInstant()] = HourlyDepthObservation(it, depth.depthInches) }
    }
    return byInstant.values.sortedBy { it.observedAt.toInstant() }
}

// Applies a refresh answer. A missing depth keeps the previous one; supplemental readings keep
// their previous value only when the source reported them unavailable.
fun StationEntry.answeredWith(readings: LatestReadings, at: Instant): StationEntry {
    val fresh = readings.supplemental
    val previous = supplemental
    // A missing depth keeps the previous reading on display.
    val displayedDepth = readings.depth ?: latest
    return copy(
        latest = displayedDepth,
        lastFetchedAt = at,
        lastRefreshFailure = if (readings.depthUnavailable) RefreshFailure.SourceUnavailable else null,
        supplemental = fresh.copy(
            sweInches = fresh.sweInches ?: previous?.sweInches.takeIf {
                // The previous value survives only when the source flagged it unavailable; a plain
                // missing value clears it, because takeIf yields null.
                fresh.sweUnavailable
            },
            temperatureFahrenheit = fresh.temperatureFahrenheit ?: previous?.temperatureFahrenheit.takeIf {
                fresh.temperatureUnavailable
            }
        ),
        // When depth is unavailable the previous verdict stays; otherwise a missing depth means not reported.
        depthNotReported = if (readings.depthUnavailable) depthNotReported else readings.depth == null,
        servedFromStaleCache = readings.servedFromStaleCache
    )
}
