package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DiagnosticsExportStore
import com.selvilix.snotex.data.local.DiagnosticsLogStore
import com.selvilix.snotex.data.local.DiagnosticsPreference
import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.domain.DiagnosticsLevel
import java.io.File
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The diagnostic logging pieces grouped together. [available] is the single capability flag that
 * decides whether any of them is used.
 */
class AppDiagnostics(
    val available: Boolean,
    val preference: DiagnosticsPreference,
    val recorder: DiagnosticsRecorder,
    val store: DiagnosticsLogStore,
    val exports: DiagnosticsExportStore,
) {
    /** Applies the persisted choice, records the launch event and purges expired exports. */
    fun start() {
        if (!available) return
        // The persisted choice is loaded synchronously when the recorder asks for it.
        recorder.applyChoiceWhenRun { runBlocking { preference.load().enabled } }
        recorder.recordEvent("app.launch", DiagnosticsLevel.INFO, "App", "App started")
        recorder.runWhenQueued { exports.purgeExpired() }
    }

    /**
     * Persists the toggle. The recorder follows the new choice only when the preference write
     * succeeds. The work runs in NonCancellable so cancelling the caller cannot interrupt it.
     */
    suspend fun setEnabled(enabled: Boolean): Boolean {
        if (!available) return false
        return withContext(NonCancellable) {
            // On a failed save the recorder keeps its previous choice and no event is recorded.
            if (!preference.save(enabled)) return@withContext false
            recorder.applyChoice(enabled)
            // Recorded after applyChoice(true), so diagnostics are already on. Disabling records
            // no event.
            if (enabled) {
                recorder.recordEvent("diagnostics.enabled", DiagnosticsLevel.INFO, "Diagnostics", "Diagnostics logging enabled")
            }
            true
        }
    }

    /** Appends one info entry to the log. */
    fun writeTestEvent() =
        recorder.recordEvent("diagnostics.test", DiagnosticsLevel.INFO, "Diagnostics", "Test log entry")

    fun purgeExports() {
        recorder.runWhenQueued { exports.purgeExpired() }
    }

    /** Clears all exports and the log file; [onDone] receives the recorder's result. */
    fun clearLog(onDone: (Boolean) -> Unit) {
        recorder.runWhenQueued { exports.clearAll() }
        // onDone reports only the recorder's clear result, not whether the queued export purge
        // succeeded.
        recorder.clear(onDone)
    }

    /**
     * Writes an export file holding at most [limit] of the most recent events, newest first, taken
     * from the [newestLines] most recent lines when set, else from the whole file. If that scope
     * parses to no events, LogUnreadable is returned instead of a wider export.
     *
     * [render] builds the payload text from the bounded events and the number of events parsed
     * from the whole file.
     */
    fun exportLog(limit: Int, newestLines: Int? = null, render: (List<DiagnosticsEvent>, Int) -> String): DiagnosticsExportResult {
        if (!available) return DiagnosticsExportResult.NotAvailable
        // Int.MAX_VALUE reads the whole file. Its event count is passed to render even when
        // newestLines narrows the export.
        val fullTail = store.read(Int.MAX_VALUE)
        if (fullTail.failed) return DiagnosticsExportResult.LogUnreadable
        // Zero lines means an empty log. Lines that parse to no events mean it is unreadable.
        if (fullTail.totalLines == 0) return DiagnosticsExportResult.NothingToExport
        if (fullTail.events.isEmpty()) return DiagnosticsExportResult.LogUnreadable
        val events = if (newestLines == null) {
            fullTail.events
        } else {
            val scoped = store.read(newestLines)
            // A narrowed read that yields nothing never falls back to the whole file.
            if (scoped.failed || scoped.events.isEmpty()) return DiagnosticsExportResult.LogUnreadable
            scoped.events
        }
        return try {
            // With 10 events and limit 3, takeLast gives events 8, 9, 10, asReversed gives 10, 9,
            // 8, and the count passed is 10.
            val payload = render(events.takeLast(limit).asReversed(), fullTail.events.size)
            val file = exports.create(payload)
            DiagnosticsExportResult.Ready(file, file.length())
        } catch (e: Exception) {
            DiagnosticsExportResult.CouldNotCreate
        }
    }

    fun discardExport(file: File): Boolean = exports.discard(file)
}
