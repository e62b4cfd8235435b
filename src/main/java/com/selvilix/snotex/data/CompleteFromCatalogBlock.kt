package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Completes stand-in stations from the current catalog, applying the updated entries only when
 * something changed.
 */
private class CompleteFromCatalogBlock(
    private val catalog: List<Station>,
    private val repository: SnowRepository
) {
    /**
     * Duplicate catalog ids keep the last station listed, while the map keeps the first position.
     */
    suspend operator fun invoke() {
        val byId = LinkedHashMap<String, Station>()
        for (station in catalog) {
            byId[station.id] = station
        }
        var changed = false
        val completedEntries = repository.mutableState.value.entries.map { entry ->
            val latest = byId[entry.station.id]
            val updated =
                if (latest != null && isStandIn(entry.station)) completeFrom(entry.station, latest)
                else entry.station
            // Unchanged entries keep their original instance, so `changed` is set only when
            // completion altered a station.
            if (updated == entry.station) {
                entry
            } else {
                changed = true
                entry.copy(station = updated)
            }
        }
        // With nothing to complete, the repository is not written at all.
        if (!changed) return
        // Once the new entries are computed, applying them is not abandoned if the caller is
        // cancelled.
        withContext(NonCancellable) {
            repository.applyCompletedEntries(completedEntries)
        }
    }
}
