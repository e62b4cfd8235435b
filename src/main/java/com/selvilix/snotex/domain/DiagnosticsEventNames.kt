/*
 * Groups the dotted name strings for diagnostics events so each name is spelled in one place.
 */
package com.selvilix.snotex.domain

object DiagnosticsEventNames {
    const val APP_LAUNCH: String = "app.launch"
    const val DIAGNOSTICS_ENABLED: String = "diagnostics.enabled"
    const val DIAGNOSTICS_TEST: String = "diagnostics.test"
    const val LOG_ENTRY: String = "log.entry"
}
