package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Starts every due fetch at once; fetchGuarded's permits cap concurrency, and results keep due
 * order.
 */
private suspend fun CoroutineScope.refreshAll(
    repository: NearbySnowRepository,
    due: List<Station>,
    withHistoryFor: String?,
): List<NearbySnowRepository.Outcome> = due.map { station ->
    async { repository.fetchGuarded(station, withHistoryFor) }
}.awaitAll()
