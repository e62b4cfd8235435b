package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Persists the stations completed from the catalog on the IO dispatcher, then publishes them. */
internal suspend fun SnowRepository.completeFromCatalog(updated: List<StationEntry>) {
    // A throwing save leaves the published stations unchanged, as the update comes after it.
    withContext(io) { saved.save(updated.map { it.station }) }
    mutableState.update { it.copy(stations = updated) }
}
