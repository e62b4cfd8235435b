package com.selvilix.snotex.ui

/**
 * The status badge for a station's fetch state.
 *
 * [text] is the rendered status line. [isWarning] is true when the badge should be painted in the
 * warning color.
 */
data class StatusBadgeUi(
    val text: String,
    val isWarning: Boolean,
)
