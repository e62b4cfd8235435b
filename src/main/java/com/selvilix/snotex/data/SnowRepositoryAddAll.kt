package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Persists the stations on the IO dispatcher, then publishes them in the state. */
internal suspend fun SnowRepository.addAll(updated: List<StationEntry>) {
    // If the save throws, the published stations stay as they were.
    withContext(io) { saved.save(updated.map { it.station }) }
    mutableState.update { it.copy(stations = updated) }
}
