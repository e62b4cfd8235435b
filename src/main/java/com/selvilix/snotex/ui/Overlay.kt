package com.selvilix.snotex.ui

/** A fullscreen screen layered over the tabs; only the top one is on screen ([NavState.overlays]). */
sealed interface Overlay {
    /** Station detail */
    data class Station(val id: String) : Overlay

    /** Resort summary detail */
    data class Resort(val id: String) : Overlay

    /**
     * Starter-package browsing/importing, opened either from Settings or as the first-run flow;
     * [fromSettings] tells the two apart.
     */
    data class StarterPackages(val fromSettings: Boolean) : Overlay

    /** Local diagnostics log inspector */
    data object DiagnosticsLog : Overlay

    /** Data sources / credits screen */
    data object DataSources : Overlay

    /** Portable form for [NavState.save]. */
    fun encode(): String = when (this) {
        is Station -> "station/$id"
        is Resort -> "resort/$id"
        DataSources -> "data-sources"
        DiagnosticsLog -> "diagnostics-log"
        is StarterPackages -> if (fromSettings) "starter-packages/settings" else "starter-packages/first-run"
    }

    companion object {
        /**
         * Must stay the inverse of encode. Exact strings are checked before the prefixed forms.
         */
        fun decode(saved: String): Overlay? = when {
            saved == "data-sources" -> DataSources
            saved == "diagnostics-log" -> DiagnosticsLog
            saved == "starter-packages/settings" -> StarterPackages(fromSettings = true)
            saved == "starter-packages/first-run" -> StarterPackages(fromSettings = false)
            // A length over 8 requires a non-empty id after "station/". removePrefix strips only
            // the leading prefix, so ids containing "/" round-trip intact.
            saved.startsWith("station/") && saved.length > 8 -> Station(saved.removePrefix("station/"))
            // Same rule as above with the 7-character "resort/".
            saved.startsWith("resort/") && saved.length > 7 -> Resort(saved.removePrefix("resort/"))
            else -> null
        }
    }
}
