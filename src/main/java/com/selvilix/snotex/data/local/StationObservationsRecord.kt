package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * The on-disk shape of one station's observations cache: the latest depth point,
 * its history, supplemental SWE/temperature readings and the hourly window, each
 * with its own fetch and staleness markers. Every field has a default so older
 * records still deserialize.
 */
@Serializable
public class StationObservationsRecord(
    public val latestDepthInches: Double? = null,
    public val latestObservedOn: String? = null,
    public val history: List<ObservationRecord> = emptyList(),
    public val lastFetchedAt: String? = null,
    public val supplementalFetched: Boolean = false,
    public val sweInches: Double? = null,
    public val sweDay: String? = null,
    public val temperatureFahrenheit: Double? = null,
    public val temperatureDay: String? = null,
    // Set when the station reported no depth reading at all; the cached depth
    // fields above are kept as last fetched.
    public val depthNotReported: Boolean = false,
    public val latestObservedAt: String? = null,
    public val latestSource: String? = null,
    public val sweObservedAt: String? = null,
    public val sweSource: String? = null,
    public val sweUnavailable: Boolean = false,
    public val temperatureObservedAt: String? = null,
    public val temperatureSource: String? = null,
    public val temperatureUnavailable: Boolean = false,
    // Set when this row was served from the cache instead of a fresh fetch.
    public val servedFromStaleCache: Boolean = false,
    // Hourly window, tracked separately from the daily depth fields.
    public val hourly: List<HourlyObservationRecord> = emptyList(),
    public val hourlyFetchedAt: String? = null,
    public val hourlyServedFromStaleCache: Boolean = false,
)
