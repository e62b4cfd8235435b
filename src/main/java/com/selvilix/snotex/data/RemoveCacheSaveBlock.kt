package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.CoroutineScope

private class RemoveCacheSaveBlock(
    private val repository: SnowRepository,
    private val remaining: List<StationEntry>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Rewrites the cache from the remaining entries, so the removed station's readings are
        // dropped.
        repository.observations.save(repository.toCache(remaining))
    }
}
