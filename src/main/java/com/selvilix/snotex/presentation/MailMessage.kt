package com.selvilix.snotex.presentation

/**
 * A ready-to-send email message. It is pure data: building one performs no
 * input/output and launches nothing.
 */
data class MailMessage(
    val to: String,
    val subject: String,
    val body: String,
) {
    /**
     * The mail-compose handoff request for this message. Pure data: it never
     * sends the message.
     */
    fun toIntentSpec(): MailIntentSpec =
        MailIntentSpec(
            action = MailIntentSpec.ACTION_SENDTO,
            dataUri = MailIntentSpec.MAILTO,
            recipients = listOf(to),
            subject = subject,
            text = body,
        )

    /**
     * The plain-text share request for this message, an alternative to
     * [toIntentSpec]. Pure data like [toIntentSpec]: it never sends anything
     * itself.
     */
    fun toTextShareSpec(): TextShareSpec =
        TextShareSpec(
            TextShareSpec.ACTION_SEND,
            TextShareSpec.MIME_TYPE,
            listOf(to),
            subject,
            FeedbackEmail.plainText(this),
        )
}
