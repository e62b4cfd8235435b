package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvilix.snotex.data.AppDiagnostics
import com.selvilix.snotex.data.DiagnosticsExportResult
import com.selvilix.snotex.data.local.DiagnosticsLogStore
import com.selvilix.snotex.presentation.DiagnosticsExport
import com.selvilix.snotex.presentation.FeedbackAttachmentOutcome
import com.selvilix.snotex.presentation.FeedbackAttachmentRules
import com.selvilix.snotex.presentation.MailMessage
import java.io.File
import java.time.Clock
import java.time.ZoneId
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
 * State and consent logic of the diagnostics offer beside the feedback email: consent is
 * granted in a prompt the user accepts (the caller writes it with [agree]) and holds only for
 * the usage-log state it was given for; preparing the attachment is a separate action
 * ([shareWithLog]). A clear of the log after consent voids the offer rather than racing it.
 *
 * When diagnostics are not available the model reads no log and assembles no export.
 */
class FeedbackAttachmentViewModel(
    private val diagnostics: AppDiagnostics,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val clock: Clock = Clock.systemUTC(),
) : ViewModel() {

    private val _ui = MutableStateFlow(FeedbackAttachmentUi())
    val ui: StateFlow<FeedbackAttachmentUi> = _ui.asStateFlow()

    /** True when the last read found a readable, non-empty log. */
    private var exportable = false

    /** Mirror of the opt-in, kept by the collection in init. */
    private var loggingOn = false

    /** [com.selvilix.snotex.data.DiagnosticsRecorder.clears] at the time consent was given. */
    private var agreedAfterClears: Int? = null

    /** Incremented when the screen is left, so a finishing preparation never outlives it. */
    private var generation = 0

    init {
        if (diagnostics.available) {
            viewModelScope.launch { diagnostics.preference.load() }
            viewModelScope.launch {
                diagnostics.preference.state.collect { choice ->
                    if (choice != null) {
                        loggingOn = choice.enabled
                        recompute()
                    }
                }
            }
        }
    }

    /**
     * Re-reads the log on every change of the recorder's write revision, on the calling
     * coroutine. No-op when diagnostics are not available.
     */
    suspend fun watch() {
        if (!diagnostics.available) return
        // collectLatest cancels an unfinished read when a newer revision arrives, so a stale
        // result never overwrites exportable.
        diagnostics.recorder.writeRevision.collectLatest { readLog() }
    }

    /** Reads the log again. */
    fun refresh() {
        if (!diagnostics.available) return
        viewModelScope.launch { readLog() }
    }

    private suspend fun readLog() {
        val read = withContext(io) { diagnostics.store.read() }
        // A failed read or an empty log keeps the offer off.
        exportable = !read.failed && read.events.isNotEmpty()
        recompute()
    }

    private fun recompute() {
        val offered = FeedbackAttachmentRules.offered(diagnostics.available, loggingOn, exportable)
        // Consent is tied to a live offer. Once the offer disappears, a later one needs a fresh
        // agree.
        if (!offered) agreedAfterClears = null
        _ui.update { it.copy(available = offered) }
    }

    /**
     * The user accepted the advance prompt: note the usage-log state being agreed to.
     * Refused outside an available offer — consent has no meaning with nothing behind it.
     */
    fun agree() {
        // Records the current clear count, so any later clear makes it differ.
        if (_ui.value.available) agreedAfterClears = diagnostics.recorder.clears.value
    }

    /** Consent withdrawn from the prompt. */
    fun withdraw() {
        agreedAfterClears = null
    }

    /**
     * Exports the log and offers it as a [PendingFeedbackShare] with [mail]. Runs only under
     * consent that is still intact (no clear since it was given); if the consent is lost or
     * the screen is left during the export, a `Ready` file is discarded rather than offered.
     */
    fun shareWithLog(mail: MailMessage, appLine: String, zone: ZoneId = ZoneId.systemDefault()) {
        val current = _ui.value
        // Prevents a second export while one is running or while a built file still waits to be
        // handed over.
        if (current.preparing || current.pendingShare != null) return
        if (!current.available) {
            finish(FeedbackAttachmentOutcome.NOT_OFFERED)
            return
        }
        val grantedAt = agreedAfterClears
        // Null means consent was never given or has since been dropped. A count that differs means
        // the log was cleared after consent, so that consent no longer covers it.
        if (grantedAt == null || grantedAt != diagnostics.recorder.clears.value) {
            finish(FeedbackAttachmentOutcome.CONSENT_VOIDED)
            return
        }
        val gen = generation
        // Drops any earlier notice so it is not shown over the new preparation.
        _ui.update { it.copy(preparing = true, outcome = null) }
        viewModelScope.launch {
            val result = withContext(io) {
                diagnostics.exportLog(DiagnosticsExport.MAX_EVENTS, DiagnosticsLogStore.DEFAULT_READ_LINES) { events, integrity ->
                    DiagnosticsExport.build(events, integrity, appLine, clock.instant(), zone).text
                }
            }
            // The generation is captured before the launch; abandon bumps it, so a build that
            // finishes after the screen left is discarded and touches no state.
            if (gen != generation) { // left mid-build: nobody takes the file
                if (result is DiagnosticsExportResult.Ready) withContext(io) { diagnostics.discardExport(result.file) }
                return@launch
            }
            // Both checks are needed: a clear during the export changes the count, while withdraw,
            // recompute or finish may have dropped consent without any clear.
            val stillAgreed = grantedAt == diagnostics.recorder.clears.value && agreedAfterClears == grantedAt
            if (!stillAgreed) {
                if (result is DiagnosticsExportResult.Ready) withContext(io) { diagnostics.discardExport(result.file) }
                return@launch finish(FeedbackAttachmentOutcome.CONSENT_VOIDED)
            }
            when (result) {
                is DiagnosticsExportResult.Ready -> _ui.update {
                    it.copy(preparing = false, pendingShare = PendingFeedbackShare(result.file, mail))
                }
                DiagnosticsExportResult.NothingToExport -> logGone(FeedbackAttachmentOutcome.LOG_EMPTY)
                DiagnosticsExportResult.LogUnreadable -> logGone(FeedbackAttachmentOutcome.LOG_UNREADABLE)
                DiagnosticsExportResult.CouldNotCreate -> finish(FeedbackAttachmentOutcome.FILE_FAILED)
                DiagnosticsExportResult.NotAvailable -> finish(FeedbackAttachmentOutcome.NOT_OFFERED)
            }
        }
    }

    /** The screen launched the share; the pending share has been handed over. */
    fun shareStarted() {
        // After this, abandon no longer sees the file, so a file handed to a share is never
        // discarded by it.
        _ui.update { it.copy(pendingShare = null) }
    }

    /** The share was opened; the diagnostics file is not discarded here. */
    fun shareOpened() {
        finish(FeedbackAttachmentOutcome.SHARE_OPENED)
    }

    /** The share could not be started: the offered file is discarded here. */
    fun shareFailed(file: File) {
        finish(FeedbackAttachmentOutcome.SHARE_FAILED)
        // The outcome is set at once; the file is removed later on the io dispatcher.
        viewModelScope.launch { withContext(io) { diagnostics.discardExport(file) } }
    }

    /** The notice was consumed by the screen. */
    fun outcomeShown() {
        _ui.update { it.copy(outcome = null) }
    }

    /**
     * The screen is leaving: stop any in-flight preparation from emitting, and discard a
     * built file not yet handed over. A file already handed to a share is left alone.
     */
    fun abandon() {
        generation++
        val owed = _ui.value.pendingShare
        _ui.update { it.copy(preparing = false, pendingShare = null, outcome = null) }
        if (owed != null) {
            viewModelScope.launch { withContext(io) { diagnostics.discardExport(owed.file) } }
        }
    }

    /**
     * The log turned out empty or unreadable: it leaves the offer until a later read finds
     * it exportable again.
     */
    private fun logGone(outcome: FeedbackAttachmentOutcome) {
        exportable = false
        recompute()
        finish(outcome)
    }

    private fun finish(outcome: FeedbackAttachmentOutcome) {
        // Whether consent survives is decided per outcome by FeedbackAttachmentRules; any other
        // outcome requires agreeing again.
        if (!FeedbackAttachmentRules.consentKept(outcome)) agreedAfterClears = null
        _ui.update { it.copy(preparing = false, outcome = outcome) }
    }
}
