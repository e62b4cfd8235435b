package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.CoroutineScope

private class RemoveStoreSaveBlock(
    private val repository: SnowRepository,
    private val remaining: List<StationEntry>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the station list is stored here. Readings go to the cache separately.
        repository.saved.save(remaining.map { it.station })
    }
}
