package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.StationObservations
import kotlinx.coroutines.CoroutineScope

/** Loads the cached station observations. */
private class LoadLockedCachedResultBlock(
    private val repository: SnowRepository
) {
    suspend operator fun invoke(scope: CoroutineScope): LoadResult<Map<String, StationObservations>> {
        // Returns the load result as is, leaving success or failure handling to the caller.
        return repository.observations.load()
    }
}
