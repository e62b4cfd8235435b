package com.selvilix.snotex.presentation

/**
 * What [DiagnosticsExport.build] produced and how much of the log it could carry.
 * `includedEvents == totalEvents` means complete; anything less is a truncated excerpt
 * of the newest events.
 */
data class DiagnosticsReport(
    val text: String,
    val includedEvents: Int,
    val totalEvents: Int,
)
