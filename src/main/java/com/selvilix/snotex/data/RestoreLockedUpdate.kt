package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Writes the [updated] snapshot to the observation cache and the saved store
 * on [io], then publishes it as the in-memory station list.
 */
internal suspend fun SnowRepository.restoreLockedUpdate(updated: List<StationEntry>) {
    withContext(io) {
        observations.save(toCache(updated))
        saved.save(updated.map { it.station })
    }
    // Publish only after both saves return; if either save throws, the in-memory list keeps its
    // previous value.
    mutableState.update { it.copy(stations = updated) }
}
