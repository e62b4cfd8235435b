package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

private class RefreshOutcomesBlock(
    private val due: List<Station>,
    private val permits: Semaphore,
    private val repository: SnowRepository
) {
    suspend operator fun invoke(scope: CoroutineScope): List<SnowRepository.Outcome> {
        // All stations start together in the given scope. `awaitAll` keeps the order of `due` and
        // throws the first failure.
        return due.map { station -> scope.async { RefreshOutcomeBlock(permits, repository, station)(this) } }
            .awaitAll()
    }
}
