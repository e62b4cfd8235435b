/*
 * Builds screen data for resorts: snapshots() merges four repository state flows and a minute tick
 * into a Snapshot, and readings() turns a nearby lookup plus that Snapshot into per-station rows
 * marked saved or loading.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.data.NearbySnowRepository
import com.selvilix.snotex.presentation.NearbyReading
import com.selvilix.snotex.presentation.NearbyStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

/**
 * Emits once at once, then each minute, so combine yields a first Snapshot without waiting and
 * re-emits every minute even when no state changes.
 */
private val minuteTick = flow {
    while (true) {
        emit(Unit)
        delay(60_000)
    }
}

internal fun ResortSources.snapshots(): Flow<Snapshot> = combine(
    resorts.state,
    nearby.state,
    snow.state,
    forecasts.state,
    minuteTick,
) { resortState, nearbyState, snowState, forecastState, _ ->
    Snapshot(resortState, nearbyState, snowState, forecastState)
}

internal fun readings(
    status: NearbyStatus,
    snapshot: Snapshot,
    nearby: NearbySnowRepository,
): List<NearbyReading> {
    // Only a Known status holding a Found lookup yields rows; any other status or lookup gives an
    // empty list.
    val found = (status as? NearbyStatus.Known)?.lookup as? NearbyLookup.Found
        ?: return emptyList()
    // Built once so each membership check below is a set lookup.
    val savedIds = snapshot.dashboard.entries.mapTo(HashSet()) { it.station.id }
    return found.stations.map { item ->
        val id = item.station.id
        // Loading while the station's own nearby fetch runs, or while it is saved and the
        // dashboard is refreshing.
        NearbyReading(
            nearby = item,
            entry = nearby.entry(id, snapshot.dashboard, snapshot.nearby),
            isSaved = id in savedIds,
            isLoading = id in snapshot.nearby.loading ||
                (id in savedIds && snapshot.dashboard.isRefreshing),
        )
    }
}
