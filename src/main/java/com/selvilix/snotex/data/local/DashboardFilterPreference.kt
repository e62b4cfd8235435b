package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remembers the Dashboard's selected filter across launches, including a specific Group, so the
 * section returns to where the person left it. Non-critical: if the preference cannot be written,
 * the failure is only logged instead of surfacing an error.
 */
class DashboardFilterPreference(
    private val store: DocumentStore<DashboardFilter>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Reads on the io dispatcher. Anything but a loaded value yields All, so callers always get a
     * usable filter and never see a load error.
     */
    suspend fun load(): DashboardFilter =
        when (val result = withContext(io) { store.load() }) {
            is LoadResult.Loaded -> result.value
            // Never recorded (first launch) or unreadable: falls back to the same default as a
            // fresh install.
            LoadResult.Absent, is LoadResult.Unreadable -> DashboardFilter.All
        }

    suspend fun save(filter: DashboardFilter) {
        try {
            // Only IOException is caught; any other exception from the store still reaches the
            // caller.
            withContext(io) { store.save(filter) }
        } catch (e: IOException) {
            // Display preference only: lose it rather than fail the caller.
            AppLog.w("DashboardFilter", "Could not remember the Dashboard filter", e)
        }
    }
}
