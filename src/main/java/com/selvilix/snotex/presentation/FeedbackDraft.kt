package com.selvilix.snotex.presentation

/**
 * A feedback message assembled from the user's own text plus the chosen type, whether the
 * build's version details may ride along, and whether the diagnostic log is attached
 * (default off).
 */
data class FeedbackDraft(
    val type: FeedbackType,
    val subject: String,
    val message: String,
    val includeAppDetails: Boolean,
    val attachDiagnosticLog: Boolean = false,
)
