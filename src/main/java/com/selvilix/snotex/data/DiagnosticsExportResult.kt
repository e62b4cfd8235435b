package com.selvilix.snotex.data

import java.io.File

/**
 * Outcome of a diagnostics export.
 */
sealed interface DiagnosticsExportResult {
    /** The bundle was created. */
    data class Ready(val file: File, val sizeBytes: Long) : DiagnosticsExportResult

    /** No diagnostics are stored to export. */
    data object NothingToExport : DiagnosticsExportResult

    /** Diagnostic storage is unavailable. */
    data object NotAvailable : DiagnosticsExportResult

    /** The stored diagnostics could not be read for export. */
    data object LogUnreadable : DiagnosticsExportResult

    /** The export file could not be written. */
    data object CouldNotCreate : DiagnosticsExportResult
}
