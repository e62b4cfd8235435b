package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.StationTransaction
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Persists a station removal, updates the dashboard state and cleans up the station's references. */
private class RemoveWithStatusBlock(
    private val repository: SnowRepository,
    private val stationId: String,
    private val cacheUpdated: Ref.BooleanRef,
    private val manager: StationTransactionManager?,
    private val remaining: List<StationEntry>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // If this save throws, nothing below runs: failure records, state and cache stay as they
        // were.
        withContext(repository.io) {
            RemoveStoreSaveBlock(repository, remaining)(this)
        }
        repository.lastFailureAt.remove(stationId)
        repository.hourlyFailureAt.remove(stationId)
        repository.mutableState.update { it.copy(entries = remaining) }
        // A cache failure does not undo the removal. It only clears `cacheUpdated` for the caller.
        try {
            withContext(repository.io) {
                RemoveCacheSaveBlock(repository, remaining)(this)
            }
        } catch (e: Exception) {
            cacheUpdated.element = false
            AppLog.e(
                "SnowRepository",
                "Could not clear removed station readings from the cache",
                e
            )
        }
        val activeManager = manager
        // Errors from the manager's cleanup propagate, unlike the fallback below, which logs and
        // continues.
        if (activeManager != null) {
            activeManager.clean(stationId)
            activeManager.write(StationTransaction.Idle)
        } else {
            try {
                repository.onStationRemoved(stationId)
            } catch (e: Exception) {
                AppLog.e("SnowRepository", "Could not clean up a removed station's references", e)
            }
        }
    }
}
