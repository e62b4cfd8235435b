package com.selvilix.snotex.ui

/** A tool, with its display label. */
internal enum class Tool(val label: String) {
    /**
     * Labels are display text, so they differ from the constant names.
     */
    CHECKLISTS("Checklists"),
    SLOPE_ANGLE("Slope Angle");
}
