/*
 * Keeps the dashboard's current filter in a state flow and persists it through the preference
 * store. loadIfNeeded loads groups, then seeds the selection from the stored preference; select
 * changes it in memory only; remember saves under a lock.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.data.GroupsRepository
import com.selvilix.snotex.data.local.DashboardFilterPreference
import com.selvilix.snotex.domain.DashboardFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The active and durable dashboard filters.
 *
 * Selection changes apply immediately. Saves are serialized and committed only
 * while that filter is still selected.
 */
class DashboardGroupFilter(
    val groups: GroupsRepository,
    val preference: DashboardFilterPreference,
) {
    private val mutableSelection = MutableStateFlow<DashboardFilter?>(null)
    val selection: StateFlow<DashboardFilter?> = mutableSelection.asStateFlow()
    private val loadMutex = Mutex()
    private val saveMutex = Mutex()

    suspend fun loadIfNeeded() {
        loadMutex.withLock {
            groups.loadIfNeeded()
            // A filter chosen through select before loading finishes is kept, not replaced by the
            // stored one.
            if (mutableSelection.value == null) {
                mutableSelection.value = preference.load()
            }
        }
    }

    fun select(filter: DashboardFilter) {
        mutableSelection.value = filter
    }

    suspend fun remember(filter: DashboardFilter) {
        saveMutex.withLock {
            // The comparison runs inside the lock, so a filter replaced before its turn is never
            // written.
            if (mutableSelection.value == filter) preference.save(filter)
        }
    }
}
