package com.selvilix.snotex.domain

import java.time.Instant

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
