package com.selvilix.snotex.presentation

/**
 * Platform-neutral description of a text-sharing request, kept as ordinary
 * values. It describes an `ACTION_SEND` request: recipients for
 * [EXTRA_EMAIL], and subject and body as `text/plain`.
 */
data class TextShareSpec(

    /** The intent action, e.g. [ACTION_SEND]. */
    val action: String,

    /** The MIME type of the shared content, e.g. [MIME_TYPE]. */
    val mimeType: String,

    /** Recipient addresses to prefill. */
    val recipients: List<String>,

    /** The share subject. */
    val subject: String,

    /** The text being shared. */
    val text: String,
) {
    companion object {
        /**
         * Same string as Android's Intent.ACTION_SEND, written out so this class needs no platform
         * import.
         */
        const val ACTION_SEND = "android.intent.action.SEND"

        /** Intent extra keys, written out as plain strings. */
        const val EXTRA_TEXT = "android.intent.extra.TEXT"
        const val EXTRA_SUBJECT = "android.intent.extra.SUBJECT"

        const val EXTRA_EMAIL = "android.intent.extra.EMAIL"

        /**
         * Subject and body are always described as plain text.
         */
        const val MIME_TYPE = "text/plain"
    }
}
