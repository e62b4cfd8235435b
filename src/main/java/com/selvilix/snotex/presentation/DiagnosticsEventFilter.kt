package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.domain.DiagnosticsLevel

/**
 * The pure matching behind the Diagnostics Log view's filters, separated from the screen
 * so the rules are provable. An event survives the level chip when its level is included
 * ([LevelFilter.ALL] includes everything, including INFO), and survives the search query
 * when the query is empty or appears in its message, name, or source, case-insensitively.
 */
object DiagnosticsEventFilter {

    /**
     * The level chip's three choices. INFO is reachable only through [ALL].
     */
    enum class LevelFilter(val label: String) {
        ALL("All"),
        WARNINGS_AND_ERRORS("Warnings and errors"),
        ERRORS("Errors"),
    }

    /** Applies [level] and [query] to [events], preserving their order. */
    fun apply(
        events: List<DiagnosticsEvent>,
        query: String,
        level: LevelFilter,
    ): List<DiagnosticsEvent> {
        // Trimming and lowercasing the query once here means each event only lowercases its own
        // fields. A query of only spaces counts as empty and matches every event.
        val needle = query.trim().lowercase()
        return events.filter { event ->
            val levelOk = when (level) {
                LevelFilter.ALL -> true
                // INFO, and any level other than WARN or ERROR, passes only under ALL.
                LevelFilter.WARNINGS_AND_ERRORS ->
                    event.level == DiagnosticsLevel.WARN || event.level == DiagnosticsLevel.ERROR
                LevelFilter.ERRORS -> event.level == DiagnosticsLevel.ERROR
            }
            // The level test comes first. After that, a hit in any one of message, name or source
            // is enough.
            levelOk && (needle.isEmpty() ||
                event.message.lowercase().contains(needle) ||
                event.name.lowercase().contains(needle) ||
                event.source.lowercase().contains(needle))
        }
    }

    /**
     * Whether the viewer's filter controls stack the search field over the level row:
     * on screens narrower than 600dp or at font scales of 1.5 and up.
     */
    fun stackChoices(screenWidthDp: Int, fontScale: Float): Boolean =
        screenWidthDp < 600 || fontScale >= 1.5f
}
