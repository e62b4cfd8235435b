package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.HourlyDepthObservation
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.SupplementalReadings
import java.time.Instant

/**
 * Everything known about a single station: the latest reading, the history and the
 * freshness timestamp together.
 */
data class StationObservations(
    val latest: LatestDepth?,
    val history: List<DepthObservation>,
    /** When this history was fetched; null when it is unknown. */
    val lastFetchedAt: Instant?,
    /** Supplemental readings for this station, or null when there are none. */
    val supplemental: SupplementalReadings? = null,
    /** True when the station does not report snow depth. */
    val depthNotReported: Boolean = false,
    /** True when these are last-known values served from a stale cache. */
    val servedFromStaleCache: Boolean = false,
    /** Hourly depth readings. */
    val hourlyHistory: List<HourlyDepthObservation> = emptyList(),
    /** When the hourly history was fetched, or null when it is unknown. */
    val hourlyFetchedAt: Instant? = null,
    /** True when hourly data was served from a stale cache. */
    val hourlyServedFromStaleCache: Boolean = false
)
