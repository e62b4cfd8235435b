package com.selvilix.snotex.presentation

/**
 * Which fallback actions the feedback screen offers after each notice.
 */
object FeedbackFlow {
    /**
     * The fallback actions a [notice] should paint, in the order tried. Share is withdrawn after
     * reporting itself unavailable, and copy the moment a copy succeeds.
     */
    fun actionsFor(notice: FeedbackNotice): List<FeedbackAction> =
        when (notice) {
            FeedbackNotice.NO_EMAIL_APP ->
                // No mail app took the message, so every one-tap fallback remains available;
                // direct copy is the final fallback.
                listOf(
                    FeedbackAction.SHARE_MESSAGE,
                    FeedbackAction.COPY_MESSAGE,
                    FeedbackAction.COPY_ADDRESS,
                )

            FeedbackNotice.SHARE_TEXT_OPENED ->
                // The chooser was offered; the user can share again or copy the message instead.
                listOf(FeedbackAction.SHARE_MESSAGE, FeedbackAction.COPY_MESSAGE)

            // Both notices mean sharing cannot be offered, so they receive the same copy-only
            // list.
            FeedbackNotice.SHARE_TEXT_UNAVAILABLE,
            FeedbackNotice.SHARE_FAILED,
            ->
                // Sharing already reported itself unavailable, so offering it again would offer
                // a lie; leave copy.
                listOf(FeedbackAction.COPY_MESSAGE, FeedbackAction.COPY_ADDRESS)

            FeedbackNotice.COPIED ->
                // Copy has worked once, so it is no longer the thing to offer; share remains as
                // the second destination.
                listOf(FeedbackAction.SHARE_MESSAGE)

            // A failed copy withdraws COPY_MESSAGE but keeps COPY_ADDRESS, so the inbox can still
            // be reached by hand.
            FeedbackNotice.COPY_FAILED -> listOf(FeedbackAction.SHARE_MESSAGE, FeedbackAction.COPY_ADDRESS)

            // These notices paint no fallback actions. Because the when has no else, a new notice
            // must be placed in a branch explicitly.
            FeedbackNotice.NONE,
            FeedbackNotice.EMAIL_OPENED,
            FeedbackNotice.SHARE_OPENED,
            FeedbackNotice.LOG_EMPTY,
            FeedbackNotice.LOG_UNREADABLE,
            FeedbackNotice.LOG_FILE_FAILED,
            FeedbackNotice.CONSENT_VOIDED,
            FeedbackNotice.NOT_OFFERED,
            -> emptyList()
        }
}
