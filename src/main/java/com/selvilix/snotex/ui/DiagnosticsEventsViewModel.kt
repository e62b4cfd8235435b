package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvilix.snotex.data.AppDiagnostics

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model for the diagnostics timeline.
 *
 * Opening the screen reads the log once, and every write revision from the
 * recorder triggers another read. [collectLatest] cancels a read that is still
 * running when a newer revision arrives.
 */
class DiagnosticsEventsViewModel(
    private val diagnostics: AppDiagnostics,
    private val io: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {
    private val state = MutableStateFlow(DiagnosticsEventsUi())
    val ui: StateFlow<DiagnosticsEventsUi> = state.asStateFlow()

    init {
        // Loading runs in its own coroutine, so the collector below starts without waiting for it.
        viewModelScope.launch { diagnostics.preference.load() }
        // Mirror the diagnostics switch into the UI state.
        viewModelScope.launch {
            // A null preference means not loaded yet; it is skipped, so enabled keeps its default
            // until a value arrives.
            diagnostics.preference.state.collect { preference ->
                preference?.let { value ->
                    state.update { it.copy(loggingOn = value.enabled) }
                }
            }
        }
    }

    /**
     * Suspends as long as the revision flow keeps emitting, so the caller's scope, not
     * viewModelScope, decides when watching stops.
     */
    suspend fun watchWrites() {
        diagnostics.recorder.writeRevision.collectLatest { read() }
    }

    fun reload() {
        // This read is not cancelled by the one in watchWrites; if both run, the last update wins.
        viewModelScope.launch { read() }
    }

    /** Clear the currently visible page when the route leaves composition. */
    fun screenClosed() {
        // Positional arguments follow the constructor order of DiagnosticsEventsUi, as in read();
        // reordering those fields silently shifts these values.
        state.update { it.copy(false, emptyList(), 0, 0, 0, false) }
    }

    private suspend fun read() {
        // Only the store read runs on io; the state update happens back on the caller's context.
        val snapshot = withContext(io) { diagnostics.store.read() }
        state.update {
            it.copy(
                true,
                // Reversed only for presentation, so the viewer opens on the latest event.
                snapshot.events.asReversed(),
                // Lines the viewer accounts for: readable events plus unreadable lines.
                snapshot.unreadableLines + snapshot.events.size,
                snapshot.totalLines,
                snapshot.unreadableLines,
                snapshot.failed
            )
        }
    }
}
