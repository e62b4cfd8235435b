package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DiagnosticsEvent

/**
 * The most recent readable local events, with the number of lines read, how many of them
 * could not be read, and whether the read failed.
 */
data class DiagnosticsLogRead(
    val events: List<DiagnosticsEvent>,
    val totalLines: Int,
    val unreadableLines: Int,
    val failed: Boolean,
)
