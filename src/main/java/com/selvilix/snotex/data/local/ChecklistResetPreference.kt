package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the checklist reset interval in its own document and caches it in memory.
 */
class ChecklistResetPreference(
    private val store: DocumentStore<ChecklistResetInterval>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Serializes load and save, so a slow first load cannot overwrite a value saved meanwhile.
     */
    private val mutex = Mutex()
    /**
     * Null means not loaded yet, so state emits null until the first load or save.
     */
    private val value = MutableStateFlow<ChecklistResetInterval?>(null)
    val state: StateFlow<ChecklistResetInterval?> = value.asStateFlow()

    /**
     * Cached after the first load. A missing or unreadable document yields the
     * default interval.
     */
    suspend fun load(): ChecklistResetInterval = mutex.withLock {
        value.value?.let { return it }
        val interval = when (val result = withContext(io) { store.load() }) {
            is LoadResult.Loaded -> result.value
            LoadResult.Absent,
            is LoadResult.Unreadable -> ChecklistResetInterval.DEFAULT
        }
        // The fallback default is cached too, so later loads never retry an absent or unreadable
        // document.
        value.value = interval
        interval
    }

    /**
     * The selection is cached only once it is also durable, so the visible setting
     * and the value surviving a restart can never disagree.
     *
     * The write and the cache update run non-cancellable, so a started save
     * always finishes.
     */
    suspend fun save(interval: ChecklistResetInterval): Boolean = mutex.withLock {
        try {
            withContext(NonCancellable) {
                withContext(io) { store.save(interval) }
                // Runs only if the write returned without throwing, so an IOException leaves state
                // on its previous value.
                value.value = interval
            }
            true
        } catch (error: IOException) {
            AppLog.w(
                "ChecklistsStore",
                "Could not remember the checklist reset interval",
                error,
            )
            false
        }
    }
}
