/*
 * Contract for a local diagnostics event log: read returns the recent events with line counts,
 * summary gives size and last change, and append and clear may throw IOException.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DiagnosticsEvent
import java.io.IOException

interface DiagnosticsLogStore {
    /**
     * @param limitLines the number of most-recent lines to read.
     */
    fun read(limitLines: Int = DEFAULT_READ_LINES): DiagnosticsLogRead
    fun summary(): DiagnosticsLogSummary

    @Throws(IOException::class)
    fun append(event: DiagnosticsEvent)

    @Throws(IOException::class)
    fun clear()

    companion object {
        const val FILE_NAME: String = "diagnostics.jsonl"
        const val DEFAULT_READ_LINES: Int = 400
    }
}
