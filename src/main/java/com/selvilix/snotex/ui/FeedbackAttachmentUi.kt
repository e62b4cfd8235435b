package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.FeedbackAttachmentOutcome

/**
 * Everything the feedback screen needs for the attachment row, in one
 * immutable snapshot: whether the route is offered at all, whether it is
 * working, the outcome to show, and the share a chooser must open.
 */
data class FeedbackAttachmentUi(
    /** False when the attachment route is not offered. */
    val available: Boolean = false,
    val preparing: Boolean = false,
    /** Content waiting for the chooser to open. */
    val pendingShare: PendingFeedbackShare? = null,
    val outcome: FeedbackAttachmentOutcome? = null,
)
