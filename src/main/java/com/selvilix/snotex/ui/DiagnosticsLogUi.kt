package com.selvilix.snotex.ui

import java.time.Instant

/**
 * What the log card needs to draw: counters about the log, not its events.
 */
data class DiagnosticsLogUi(
    /** Readable events in the log. */
    val events: Int,
    /** Size of the log file on disk. */
    val sizeBytes: Long,
    /** Time of the newest readable event, if any. */
    val lastEventAt: Instant?,
    /** Lines in the log that could not be parsed. */
    val unreadableLines: Int,
    /** The file could not be read at all this time. Distinct from an empty log. */
    val unreadable: Boolean
)
