package com.selvilix.snotex.presentation

/** Where shared diagnostics exports are served from: the app's FileProvider, as the manifest declares it. */
object DiagnosticsShareSpec {
    fun authority(packageName: String): String = "$packageName.diagnostics"
}
