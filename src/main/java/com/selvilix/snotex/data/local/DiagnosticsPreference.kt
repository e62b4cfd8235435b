package com.selvilix.snotex.data.local

import com.selvilix.snotex.util.AppLog
import java.io.File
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

/**
 * The user's diagnostics logging choice. A null [state] means not loaded yet. An absent or
 * unreadable record loads as off; an unreadable one also says so.
 */
class DiagnosticsPreference(
    private val store: DocumentStore<Boolean>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<DiagnosticsChoice?>(null)
    val state: StateFlow<DiagnosticsChoice?> = _state.asStateFlow()

    suspend fun load(): DiagnosticsChoice = mutex.withLock {
        _state.value?.let { return@withLock it }
        when (val result = withContext(io) { store.load() }) {
            is LoadResult.Loaded -> DiagnosticsChoice(result.value, false)
            LoadResult.Absent -> DiagnosticsChoice(false, false)
            is LoadResult.Unreadable -> DiagnosticsChoice(false, true)
        }.also { _state.value = it }
    }

    /** Persists [enabled]; false on an IO failure, which leaves [state] as it was. */
    suspend fun save(enabled: Boolean): Boolean = mutex.withLock {
        try {
            withContext(NonCancellable) {
                withContext(io) { store.save(enabled) }
                _state.value = DiagnosticsChoice(enabled, false)
            }
            true
        } catch (exception: IOException) {
            AppLog.w("Diagnostics", "Could not remember the diagnostics choice", exception)
            false
        }
    }
}

/** Accepts only version 1. */
fun diagnosticsPreferenceStore(dir: File): DocumentStore<Boolean> = RecordStore(
    File(dir, StoreFiles.DIAGNOSTICS),
    DiagnosticsRecord.serializer(),
    { record ->
        require(record.version == 1) { "Unsupported schema version" }
        record.enabled
    },
    { enabled -> DiagnosticsRecord(1, enabled) },
)
