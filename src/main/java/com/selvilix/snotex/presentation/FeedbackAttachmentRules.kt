package com.selvilix.snotex.presentation

/**
 * The policy half of the diagnostic-log attachment, separated from the screen so the rules are
 * provable. None of them touch the filesystem or the share sheet; they say WHEN an attempt is made,
 * and how each answer reads to the user.
 */
object FeedbackAttachmentRules {
    /**
     * Whether a submit should attach the log: only with the user's explicit opt-in [consent] and
     * only when the attachment is [offered].
     */
    fun attaches(
        consent: Boolean,
        offered: Boolean,
    ): Boolean = consent && offered

    /**
     * Whether the opt-in control is offered at all: the build must offer it, logging must be on,
     * and the log must be exportable.
     */
    fun offered(
        buildOffers: Boolean,
        loggingOn: Boolean,
        exportable: Boolean,
    ): Boolean = buildOffers && loggingOn && exportable

    /**
     * The notice shown after an attempt with [outcome].
     */
    fun noticeFor(outcome: FeedbackAttachmentOutcome): FeedbackNotice =
        when (outcome) {
            // This when has no else, so a new outcome must be mapped here before the code
            // compiles.
            FeedbackAttachmentOutcome.SHARE_OPENED -> FeedbackNotice.SHARE_OPENED
            FeedbackAttachmentOutcome.LOG_EMPTY -> FeedbackNotice.LOG_EMPTY
            FeedbackAttachmentOutcome.LOG_UNREADABLE -> FeedbackNotice.LOG_UNREADABLE
            // Only this outcome changes its name on the notice side. Every other outcome maps to
            // the notice of the same name.
            FeedbackAttachmentOutcome.FILE_FAILED -> FeedbackNotice.LOG_FILE_FAILED
            FeedbackAttachmentOutcome.SHARE_FAILED -> FeedbackNotice.SHARE_FAILED
            // These outcomes still produce a notice. Whether the opt-in stays armed is decided
            // separately by consentKept, which disarms on every outcome except FILE_FAILED and
            // SHARE_FAILED.
            FeedbackAttachmentOutcome.CONSENT_VOIDED -> FeedbackNotice.CONSENT_VOIDED
            FeedbackAttachmentOutcome.NOT_OFFERED -> FeedbackNotice.NOT_OFFERED
        }

    /**
     * Whether the opt-in survives [outcome]. Only a failed file write or a failed share keeps the
     * attachment armed; every other outcome disarms it.
     */
    fun consentKept(outcome: FeedbackAttachmentOutcome): Boolean =
        outcome == FeedbackAttachmentOutcome.FILE_FAILED ||
            outcome == FeedbackAttachmentOutcome.SHARE_FAILED

    /**
     * The app-details line an attempt submits: the details' summary when [includeAppDetails] is
     * set, otherwise empty.
     */
    fun appLineFor(
        includeAppDetails: Boolean,
        details: AppDetails,
    ): String = if (includeAppDetails) details.summaryLine() else ""
}
