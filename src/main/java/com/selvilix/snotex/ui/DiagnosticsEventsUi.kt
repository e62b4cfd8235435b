/*
 * Holds the diagnostics events screen state with line counts; the defaults mean nothing loaded
 * yet, no read failure and logging off.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.DiagnosticsEvent

data class DiagnosticsEventsUi(
    val loaded: Boolean = false,
    val events: List<DiagnosticsEvent> = emptyList(),
    val loadedLines: Int = 0,
    val totalLines: Int = 0,
    val unreadableLines: Int = 0,
    val readFailed: Boolean = false,
    val loggingOn: Boolean = false,
)
