package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

/**
 * The nearby-snow snapshot: hasLoaded is set once the nearby stations have been read; entries holds each
 * fetched station entry keyed by station id; reportsDepth records per station whether it reports a depth;
 * loading holds the station ids with a lookup in flight.
 */
data class NearbySnowState(
    val hasLoaded: Boolean = false,
    val entries: Map<String, StationEntry> = emptyMap(),
    val reportsDepth: Map<String, Boolean> = emptyMap(),
    val loading: Set<String> = emptySet(),
)
