package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private class RefreshOutcomeBlock(
    private val permits: Semaphore,
    private val repository: SnowRepository,
    private val station: Station
) {
    suspend operator fun invoke(scope: CoroutineScope): SnowRepository.Outcome {
        // Each fetch waits for a permit, so at most the semaphore's permit count run at once.
        return permits.withPermit { repository.fetch(station) }
    }
}
