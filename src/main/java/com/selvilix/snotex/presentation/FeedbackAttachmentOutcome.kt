package com.selvilix.snotex.presentation

/**
 * Why a diagnostic-log attachment attempt did or did not reach the share sheet.
 */
enum class FeedbackAttachmentOutcome {
    /** The share sheet was launched. */
    SHARE_OPENED,

    /** The log held nothing exportable. */
    LOG_EMPTY,

    /** The log could not be read. */
    LOG_UNREADABLE,

    /** The attachment file could not be written. */
    FILE_FAILED,

    /** The share could not be started. */
    SHARE_FAILED,

    /** The consent was voided before the attachment was shared. */
    CONSENT_VOIDED,

    /** No attempt was made. */
    NOT_OFFERED,
}
