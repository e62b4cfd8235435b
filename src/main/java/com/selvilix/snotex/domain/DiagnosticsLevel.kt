/*
 * Severity levels, each with a wire string; fromWire needs an exact, case-sensitive match and
 * returns null otherwise.
 */
package com.selvilix.snotex.domain

enum class DiagnosticsLevel(val wire: String) {
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR");

    companion object {
        fun fromWire(text: String): DiagnosticsLevel? = entries.firstOrNull { it.wire == text }
    }
}
