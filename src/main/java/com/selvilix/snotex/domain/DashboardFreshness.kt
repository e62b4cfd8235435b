/*
 * Reduces a list of per-station freshness inputs and the connection state to a single DataStatus
 * for the dashboard, or to null when there is nothing worth showing. status checks the connection
 * first. Offline and unreachable states carry the newest fetch time and an optional old-data note.
 * The other three states are decided by counting stale and failed stations. oldDataMessage builds
 * the old-data note from the stale count alone, and three branches share it.
 */
package com.selvilix.snotex.domain

import java.time.Instant

/**
 * Derives the dashboard status from the station states and the current connection state.
 * Returns null when there is nothing to report.
 */
object DashboardFreshness {
    fun status(
        inputs: List<DashboardFreshnessInput>,
        connection: ConnectionState,
    ): DataStatus? {
        if (inputs.isEmpty()) return null
        // This is the newest fetch time across all stations, and it is null when no station has a
        // lastFetchedAt.
        val newest = inputs.mapNotNull { it.lastFetchedAt }.maxOrNull()
        return when (connection) {
            ConnectionState.OFFLINE -> DataStatus.Offline(newest, oldDataMessage(inputs))
            ConnectionState.SERVICE_UNREACHABLE -> DataStatus.ServiceUnreachable(newest, oldDataMessage(inputs))
            ConnectionState.ONLINE, ConnectionState.NOT_VERIFIED, ConnectionState.UNKNOWN -> {
                // Without any known freshness only a failed refresh is worth reporting.
                if (inputs.all { it.freshness == ObservationFreshness.Unknown }) {
                    return if (inputs.any { it.lastRefreshFailed }) {
                        DataStatus.Issue(null, "Couldn't load station data")
                    } else {
                        null
                    }
                }
                val stale = inputs.count { it.freshness.isStale }
                val total = inputs.size
                val noun = if (total == 1) "station" else "stations"
                val failed = inputs.count { it.lastRefreshFailed }
                // Each station counts once even if it is both stale and failed; e.g. 3 stations,
                // one stale and failed, one only failed, give stale 1, failed 2, attention 2.
                val attention = inputs.count { it.freshness.isStale || it.lastRefreshFailed }
                if (attention == 0) {
                    return DataStatus.UpToDate(
                        lastUpdated = newest,
                        connectionNotVerified = connection == ConnectionState.NOT_VERIFIED,
                    )
                }
                // With no failures, attention came only from stale stations, so stale is at least
                // 1 and oldDataMessage cannot return null here.
                if (failed == 0) return DataStatus.Outdated(newest, checkNotNull(oldDataMessage(inputs)))
                val message = when {
                    total == 1 && stale == 1 -> "Station needs attention"
                    total == 1 -> "Station couldn't update"
                    // E.g. failed 2, stale 0, total 3 gives "2 of 3 stations couldn't update"; if
                    // one of those is also stale it falls through to "2 of 3 stations need
                    // attention".
                    stale == 0 -> "$failed of $total $noun couldn't update"
                    else -> "$attention of $total $noun need attention"
                }
                DataStatus.Partial(newest, message)
            }
        }
    }

    private fun oldDataMessage(inputs: List<DashboardFreshnessInput>): String? {
        val total = inputs.size
        val stale = inputs.count { it.freshness.isStale }
        // A null result means no station is stale, which the Outdated branch depends on never
        // happening when it calls this.
        if (stale == 0) return null
        return when {
            total == 1 -> "Station has old data"
            stale == total -> "All $total stations have old data"
            else -> "$stale of $total stations have old data"
        }
    }
}
