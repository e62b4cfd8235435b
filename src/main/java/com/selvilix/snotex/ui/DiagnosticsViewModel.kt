package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.AppDiagnostics
import com.selvilix.snotex.data.DiagnosticsExportResult
import com.selvilix.snotex.presentation.DiagnosticsExport
import java.io.File
import java.time.Clock
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

// The diagnostics log, exposed to the screen. The toggle mirrors the preference
// StateFlow; the counts are read from disk off the main thread, like the export.
class DiagnosticsViewModel(
    internal val diagnostics: AppDiagnostics,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    // The clock that stamps an export.
    private val clock: Clock = Clock.systemUTC(),
) : ViewModel() {

    /**
     * Bumped by every synchronous action that changes diagnostics state (clear,
     * screen close). An export in flight records its generation at launch and,
     * once the IO work finishes, discards what it produced if the generation
     * moved on - so a file built just before a clear is never shared.
     */
    private var generation = 0

    private val _state = MutableStateFlow(DiagnosticsUi())
    val ui: StateFlow<DiagnosticsUi> = _state.asStateFlow()

    init {
        viewModelScope.launch { diagnostics.preference.load() }
        viewModelScope.launch {
            // A null choice means the preference has not loaded yet, so loaded stays false until
            // the load launched above fills the state.
            diagnostics.preference.state.collect { choice ->
                if (choice != null) {
                    _state.update { it.copy(loaded = true, enabled = choice.enabled, settingUnreadable = choice.unreadable) }
                }
            }
        }
        viewModelScope.launch {
            diagnostics.recorder.writeFailed.collect { failed ->
                _state.update { it.copy(writeFailed = failed) }
            }
        }
    }

    /**
     * Each write bumps the recorder's writeRevision; a bump re-reads the log and
     * its size, so the summary advances live without leaving and re-entering the
     * screen. Reads run off the main thread.
     *
     * Suspends until the caller's scope is cancelled; a read that a newer write
     * overtakes is dropped.
     */
    suspend fun watchWrites() {
        // Drops leftover export files before watching.
        diagnostics.purgeExports()
        diagnostics.recorder.writeRevision.collectLatest { readLog() }
    }

    fun refresh() {
        viewModelScope.launch { readLog() }
    }

    private suspend fun readLog() {
        // Summary and read share one hop to the IO dispatcher, so the size and the events come
        // from the same pass.
        val (summary, read) = withContext(io) {
            diagnostics.store.summary() to diagnostics.store.read()
        }
        _state.update {
            // eventCount counts only readable lines: 10 lines with 3 unreadable give 7. It is
            // coerced to at least 0 so it never goes negative.
            it.copy(
                log = DiagnosticsLogUi(
                    events = (read.totalLines - read.unreadableLines).coerceAtLeast(0),
                    sizeBytes = summary.sizeBytes,
                    // Timestamp of the last event read; null when there is none.
                    lastEventAt = read.events.lastOrNull()?.timestamp,
                    unreadableLines = read.unreadableLines,
                    unreadable = read.failed,
                )
            )
        }
    }

    fun setEnabled(on: Boolean) {
        // Ignore while a save is in flight, so writes of the same setting don't interleave.
        if (_state.value.saving) return
        viewModelScope.launch {
            // viewModelScope runs on Dispatchers.Main.immediate, so when called from the main
            // thread this runs before launch returns and a second tap sees saving.
            _state.update { it.copy(saving = true, message = null) }
            val saved = diagnostics.setEnabled(on)
            // A failed write leaves the setting unchanged; only the message reports it.
            _state.update {
                it.copy(saving = false, message = if (saved) null else WRITE_FAILED)
            }
        }
    }

    /**
     * Writes a test event to the diagnostics log. Does not touch [generation], so
     * an in-flight export keeps the file it built.
     */
    fun writeTestEvent() {
        diagnostics.writeTestEvent()
    }

    fun requestClear() {
        _state.update { it.copy(confirmingClear = true) }
    }

    fun cancelClear() {
        _state.update { it.copy(confirmingClear = false) }
    }

    /**
     * Builds the export off the main thread and stores the file for the screen to
     * share. [zone] is the local zone the export is stamped in.
     *
     * A no-op while exporting or once a file is pending, so a second tap cannot
     * build a second copy of the log.
     */
    fun exportLog(appLine: String, zone: ZoneId = ZoneId.systemDefault()) {
        if (_state.value.exporting || _state.value.pendingShare != null) return
        val generation = this.generation
        // Set before launch so a second call made before the coroutine runs already sees exporting
        // and returns.
        _state.update { it.copy(exporting = true, exportNotice = null) }
        viewModelScope.launch {
            val result = withContext(io) {
                // Runs inside the IO context, so the clock is read when the text is built, not
                // when the export was requested.
                diagnostics.exportLog(EXPORT_LIMIT) { events, count ->
                    DiagnosticsExport.build(events, count, appLine, clock.instant(), zone).text
                }
            }
            if (generation != this@DiagnosticsViewModel.generation) {
                // Superseded while the IO ran: discard, report nothing against a
                // possibly different screen.
                if (result is DiagnosticsExportResult.Ready) {
                    withContext(io) { diagnostics.discardExport(result.file) }
                }
                return@launch
            }
            // Reached only when the generation still matches; every branch clears exporting.
            _state.update {
                when (result) {
                    is DiagnosticsExportResult.Ready ->
                        it.copy(exporting = false, pendingShare = PendingShare(result.file))
                    DiagnosticsExportResult.NothingToExport ->
                        it.copy(exporting = false, exportNotice = NOTHING_TO_EXPORT)
                    DiagnosticsExportResult.LogUnreadable ->
                        it.copy(exporting = false, exportNotice = LOG_UNREADABLE)
                    // Both are reported as a failure to make the file.
                    DiagnosticsExportResult.CouldNotCreate, DiagnosticsExportResult.NotAvailable ->
                        it.copy(exporting = false, exportNotice = EXPORT_FAILED)
                }
            }
        }
    }

    /**
     * The share intent has been fired. Clears the pending hand-off only; the file
     * is not discarded here.
     */
    fun shareStarted() {
        // The shared file stays on disk; watchWrites purges leftover exports the next time it
        // starts.
        _state.update { it.copy(pendingShare = null) }
    }

    /** The share intent could not be started: discard what was built and say so. */
    fun shareFailed(file: File) {
        // pendingShare is cleared at once so the screen stops offering the file while the delete
        // runs off the main thread.
        _state.update { it.copy(pendingShare = null, exportNotice = SHARE_FAILED) }
        viewModelScope.launch { withContext(io) { diagnostics.discardExport(file) } }
    }

    fun confirmClear() {
        // Bumping the generation makes an export still in flight discard its own
        // file when it lands.
        generation++
        _state.update {
            // exporting is reset so a new export can start at once; the superseded one still
            // lands, but its generation check discards it.
            it.copy(
                message = null,
                confirmingClear = false,
                exporting = false,
                exportNotice = null,
                pendingShare = null,
            )
        }
        diagnostics.clearLog { cleared ->
            if (!cleared) _state.update { it.copy(message = CLEAR_FAILED) }
            // The log is re-read whether or not the clear succeeded, so the counts show what is on
            // disk.
            refresh()
        }
    }

    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    /**
     * The screen left composition (exit or back). Bumps [generation] so an export
     * in flight discards its file, resets the screen state, and discards a file
     * still pending (built, never shared).
     */
    fun screenClosed() {
        generation++
        val pending = _state.value.pendingShare
        // pending was read before this update nulls pendingShare; read afterwards, the built file
        // would never be discarded.
        _state.update {
            it.copy(
                message = null,
                log = null,
                confirmingClear = false,
                exporting = false,
                exportNotice = null,
                pendingShare = null,
            )
        }
        // A built file that was never shared is discarded off the main thread.
        if (pending != null) {
            viewModelScope.launch { withContext(io) { diagnostics.discardExport(pending.file) } }
        }
    }

    private companion object {
        const val WRITE_FAILED = "Couldn't save this setting. It is unchanged. Try again."
        const val CLEAR_FAILED = "Couldn't clear the log. Try again."
        const val LOG_UNREADABLE =
            "The log couldn't be read, so nothing was exported. Clear the log to start a new one."
        const val EXPORT_FAILED = "Couldn't make the export file. Nothing was shared. Try again."
        const val SHARE_FAILED =
            "Couldn't open the share sheet. Nothing was shared, and the file was removed."
        const val NOTHING_TO_EXPORT = "There are no events to export."

        /** The limit an export is built with. */
        const val EXPORT_LIMIT = 500
    }
}
