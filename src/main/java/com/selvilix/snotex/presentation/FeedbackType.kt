package com.selvilix.snotex.presentation

/** The feedback kinds in display order. [id] identifies the kind; [title] is display copy. */
enum class FeedbackType(val id: String, val title: String) {
    /**
     * fromId matches id exactly, so a changed id maps earlier values to DEFAULT.
     */
    SUGGESTION("suggestion", "Suggestion"),
    GENERAL("general", "General Feedback"),
    BUG_REPORT("bug-report", "Bug Report"),
    ;

    companion object {
        val DEFAULT = SUGGESTION

        // Unknown id -> DEFAULT.
        fun fromId(id: String): FeedbackType = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
