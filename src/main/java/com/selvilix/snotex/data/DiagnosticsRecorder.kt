package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DiagnosticsLogStore
import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.domain.DiagnosticsLevel
import com.selvilix.snotex.domain.DiagnosticsPolicy
import com.selvilix.snotex.domain.DiagnosticsSanitizer
import com.selvilix.snotex.util.AppLog
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Records sanitized diagnostic events. Each event is sanitized and appended to the store
 * only while the diagnostics choice is enabled. The choice is held as a snapshot refreshed
 * explicitly via [applyChoice] rather than read per call.
 *
 * Recording never alters app behavior: every operation is contained and runs off the
 * calling thread on the injected [executor], and returns immediately.
 */
class DiagnosticsRecorder(
    private val available: Boolean,
    private val store: DiagnosticsLogStore,
    private val clock: Clock,
    private val executor: Executor
) {
    // Written and read by tasks submitted to [executor].
    private var enabled = false

    /** True after the most recent attempt to persist a diagnostic event failed. */
    private val failed = MutableStateFlow(false)
    val writeFailed: StateFlow<Boolean> = failed.asStateFlow()

    /** Increases after every successful write and after every successful clear. */
    private val revision = MutableStateFlow(0)
    val writeRevision: StateFlow<Int> = revision.asStateFlow()

    /** Successful clears completed by this recorder. */
    private val clearCount = MutableStateFlow(0)
    val clears: StateFlow<Int> = clearCount.asStateFlow()

    /** Snapshot the diagnostics choice. */
    fun applyChoice(enabled: Boolean) {
        applyChoiceWhenRun { enabled }
    }

    /**
     * Read the choice on the recorder thread (serialized with clear and event writes)
     * before adopting it. A failing [choice] counts as disabled.
     */
    fun applyChoiceWhenRun(choice: () -> Boolean) {
        // When unavailable, nothing is queued and enabled stays false.
        if (!available) return
        submit {
            val chosen = try {
                choice()
            } catch (_: Exception) {
                false
            }
            // A chosen true still yields disabled if the policy rejects it.
            enabled = DiagnosticsPolicy.isEnabled(available, chosen)
        }
    }

    /**
     * Capture a log event. Returns immediately (the work is queued on [executor]); a no-op
     * when disabled or unavailable.
     */
    fun record(level: AppLog.Level, tag: String, message: String, throwable: Throwable?) {
        if (!available) return
        // Time, level and error type are taken on the calling thread, so an event keeps the moment
        // it was logged, not when its queued task runs.
        val timestamp = clock.instant()
        val diagnosticLevel = level.toDiagnostics()
        // Only the reduced error type is captured by the queued task, not the throwable itself.
        val errorType = DiagnosticsSanitizer.errorType(throwable)
        submit {
            // Enabled is checked when the task runs. An event queued before a queued enable runs
            // is dropped.
            if (!enabled) return@submit
            write(
                DiagnosticsSanitizer.logEvent(
                    at = timestamp,
                    level = diagnosticLevel,
                    tag = tag,
                    message = message,
                    errorType = errorType
                )
            )
        }
    }

    /** Capture a typed operational event (a known name, not a free-form catch). */
    fun recordEvent(name: String, level: DiagnosticsLevel, source: String, message: String) {
        if (!available) return
        val timestamp = clock.instant()
        submit {
            if (!enabled) return@submit
            // Source and message are sanitized, but the name is stored as given.
            write(DiagnosticsEvent(timestamp, level, source = DiagnosticsSanitizer.source(source), name = name, message = DiagnosticsSanitizer.message(message)))
        }
    }

    /**
     * Clear the stored diagnostics log, then invoke [onDone] with whether the clear succeeded
     * (false when unavailable or rejected). Runs on [executor] and is contained: a clear failure
     * is reported through the boolean, never thrown.
     */
    fun clear(onDone: (Boolean) -> Unit = {}) {
        if (!available) {
            onDone(false)
            return
        }
        val queued = submit {
            val ok = try {
                store.clear()
                true
            } catch (_: Exception) {
                false
            }
            if (ok) {
                // A successful clear also resets the failure flag, though no write was attempted.
                failed.value = false
                clearCount.update { it + 1 }
                // A clear empties the log, so the revision changes too.
                revision.update { it + 1 }
            }
            // Runs on the executor thread here, but synchronously on the caller's thread when
            // unavailable or rejected.
            onDone(ok)
        }
        if (!queued) onDone(false)
    }

    /**
     * Run [task] on the recorder thread ([executor]), serialized after any previously queued
     * record/clear. Contained like the rest of the recorder — a failure never propagates. No-op
     * when diagnostics storage is unavailable.
     */
    fun runWhenQueued(task: () -> Unit) {
        if (!available) return
        submit(task)
    }

    private fun write(event: DiagnosticsEvent) {
        // This reflects only the latest write. One success clears an earlier failure.
        failed.value = try {
            store.append(event)
            // The revision advances only after append returns, never for a failed write.
            revision.update { it + 1 }
            false
        } catch (_: Exception) {
            true
        }
    }

    /** Queue [task] without ever throwing into the caller; returns false when the executor
     *  rejected it. Anything the task throws is swallowed: diagnostics must never surface as a
     *  failure of the app operation being logged. */
    private fun submit(task: () -> Unit): Boolean {
        // Catching RuntimeException also covers a RejectedExecutionException from the executor.
        return try {
            executor.execute {
                try {
                    task()
                } catch (_: Exception) {
                }
            }
            true
        } catch (_: RuntimeException) {
            // Rejected by the executor; dropped, and only clear reports it.
            false
        }
    }

    /**
     * The exhaustive when makes a new AppLog level a compile error here until it is mapped.
     */
    private fun AppLog.Level.toDiagnostics(): DiagnosticsLevel = when (this) {
        AppLog.Level.DEBUG -> DiagnosticsLevel.DEBUG
        AppLog.Level.INFO -> DiagnosticsLevel.INFO
        AppLog.Level.WARN -> DiagnosticsLevel.WARN
        AppLog.Level.ERROR -> DiagnosticsLevel.ERROR
    }
}
