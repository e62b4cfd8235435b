/*
 * Keeps the chosen app appearance in memory and in a store, and exposes it as a StateFlow that
 * stays null until the first load or successful save. One mutex serializes load and save so they
 * never overlap.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.Appearance
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppearancePreference(
    private val store: DocumentStore<Appearance>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<Appearance?>(null)
    val state: StateFlow<Appearance?> = _state.asStateFlow()
    suspend fun load(): Appearance = mutex.withLock {
        // Once a load or save has filled the state, the cached value is returned without reading
        // the store again.
        _state.value?.let { return@withLock it }
        (
            when (val result = withContext(io) { store.load() }) {
                is LoadResult.Loaded -> result.value
                // A missing or unreadable record falls back to SYSTEM, which is then cached like a
                // stored choice.
                LoadResult.Absent -> Appearance.SYSTEM
                is LoadResult.Unreadable -> Appearance.SYSTEM
            }
            ).also { _state.value = it }
    }
    suspend fun save(choice: Appearance): Boolean = mutex.withLock {
        try {
            // The write and the state update finish even if the caller is cancelled.
            withContext(NonCancellable) {
                withContext(io) { store.save(choice) }
                _state.value = choice
            }
            true
        } catch (exception: IOException) {
            AppLog.w("Appearance", "Could not remember app appearance", exception)
            false
        }
    }
}
