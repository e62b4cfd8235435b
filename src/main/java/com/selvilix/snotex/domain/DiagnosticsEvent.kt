/*
 * Holds one diagnostics record with its time, severity, origin, name, message and optional string
 * metadata.
 */
package com.selvilix.snotex.domain

import java.time.Instant

data class DiagnosticsEvent(
    val timestamp: Instant,
    val level: DiagnosticsLevel,
    val source: String,
    val name: String,
    val message: String,
    val metadata: Map<String, String> = emptyMap(),
)
