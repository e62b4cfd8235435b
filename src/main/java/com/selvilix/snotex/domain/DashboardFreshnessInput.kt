/*
 * Holds one station's state as counted by DashboardFreshness.status.
 */
package com.selvilix.snotex.domain

import java.time.Instant

data class DashboardFreshnessInput(
    val freshness: ObservationFreshness,
    val lastRefreshFailed: Boolean,
    val lastFetchedAt: Instant?,
)
