/*
 * Diagnostics run only when available; a null user choice falls back to off.
 */
package com.selvilix.snotex.domain

object DiagnosticsPolicy {
    const val DEFAULT_ENABLED: Boolean = false

    fun isEnabled(available: Boolean, userChoice: Boolean?): Boolean =
        available && userChoice ?: DEFAULT_ENABLED
}
