package com.selvilix.snotex.presentation

/**
 * The platform-independent description of the ACTION_SENDTO "mailto:" intent
 * the Activity layer assembles from a [MailMessage].
 */
data class MailIntentSpec(
    /** The intent action, e.g. ACTION_SENDTO. */
    val action: String,
    /** The intent data URI. */
    val dataUri: String,
    /** The recipient addresses. */
    val recipients: List<String>,
    val subject: String,
    val text: String,
) {
    companion object {
        /**
         * These strings equal the Android Intent constants of the same names. Being plain strings,
         * a typo here compiles and fails only at runtime.
         */
        const val ACTION_SENDTO = "android.intent.action.SENDTO"
        const val MAILTO = "mailto:"
        const val EXTRA_EMAIL = "android.intent.extra.EMAIL"
        const val EXTRA_SUBJECT = "android.intent.extra.SUBJECT"
        const val EXTRA_TEXT = "android.intent.extra.TEXT"
    }
}
