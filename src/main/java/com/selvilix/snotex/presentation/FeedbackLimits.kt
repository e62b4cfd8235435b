package com.selvilix.snotex.presentation

/**
 * The length ceilings for what the user types into a feedback attempt.
 */
object FeedbackLimits {
    /**
     * Both limits count UTF-16 chars, the same unit String.take uses.
     */
    const val SUBJECT = 120

    const val MESSAGE = 6000

    /** Caps only the length of the text. */
    fun clampSubject(text: String): String = text.take(SUBJECT)

    fun clampMessage(text: String): String = text.take(MESSAGE)
}
