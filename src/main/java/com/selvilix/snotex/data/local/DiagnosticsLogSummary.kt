/*
 * Size of the diagnostics log and its optional last-modified instant.
 */
package com.selvilix.snotex.data.local

import java.time.Instant

data class DiagnosticsLogSummary(val sizeBytes: Long, val lastModified: Instant?)
