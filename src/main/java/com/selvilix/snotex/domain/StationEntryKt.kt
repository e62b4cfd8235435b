@file:JvmName("StationEntryKt")

package com.selvilix.snotex.domain

import java.time.Instant
import java.time.LocalDate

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
