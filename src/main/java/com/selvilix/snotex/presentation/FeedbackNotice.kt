package com.selvilix.snotex.presentation

/**
 * The single in-app confirmation line for a feedback action: what the message was handed to,
 * never a confirmation that it was sent. Every non-NONE notice leaves the message on screen.
 */
enum class FeedbackNotice {
    /** No action performed on this visit. */
    NONE,
    /** The draft was handed to an email app. */
    EMAIL_OPENED,
    /** No email app could receive the message. */
    NO_EMAIL_APP,
    /** The share sheet carrying the message and the diagnostic log was opened. */
    SHARE_OPENED,
    /** The log held no events; nothing was attached or opened. */
    LOG_EMPTY,
    /** The log could not be read; nothing was attached or opened. */
    LOG_UNREADABLE,
    /** The log could not be written to its file; nothing was attached or opened. */
    LOG_FILE_FAILED,
    /** The share sheet could not be opened; the log file was removed. */
    SHARE_FAILED,
    /** The choice to attach the log no longer applies (log cleared or app restarted). */
    CONSENT_VOIDED,
    /** Attaching the log was requested while diagnostic logs are not available. */
    NOT_OFFERED,
    /** The message was handed to the system share sheet. */
    SHARE_TEXT_OPENED,
    /** The system share sheet could not be opened. */
    SHARE_TEXT_UNAVAILABLE,
    /** The message text was copied; nothing left the app. */
    COPIED,
    /** Copying the message failed; nothing was copied. */
    COPY_FAILED,
}
