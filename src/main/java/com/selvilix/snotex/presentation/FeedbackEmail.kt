package com.selvilix.snotex.presentation

/**
 * The bridge from a feedback attempt to a mail handoff. The message addresses the support inbox;
 * the user stays in control of sending it.
 */
object FeedbackEmail {
    /** The support inbox. */
    const val RECIPIENT = "support@feedback.example"

    /** The bracketed tag every subject line starts with. */
    private const val SUBJECT_PREFIX = "[SnoTeX Android]"

    /**
     * Turns [draft] plus the device [details] into the pre-addressed message handed to a mail app.
     */
    fun compose(
        draft: FeedbackDraft,
        details: AppDetails,
    ): MailMessage {
        // Any run of whitespace, newlines included, becomes one space so the subject stays on one
        // line. For example, "  app\n  crashes " becomes "app crashes".
        val typed = draft.subject.trim().replace(Regex("""\s+"""), " ")
        // With an empty subject the line is just the two tags, with no trailing space.
        val suffix = if (typed.isEmpty()) "" else " $typed"
        val subject = "$SUBJECT_PREFIX[${draft.type.title}]$suffix"
        val body =
            buildString {
                append("Feedback Type: ").append(draft.type.title)
                append("\n\nMessage:\n")
                append(draft.message.trim())
                // Version, package and device fields are written only on opt-in. Otherwise the
                // body ends at the trimmed message.
                if (draft.includeAppDetails) {
                    append("\n\nApp Context:")
                    append("\nApp Version: ").append(details.versionName)
                        .append(" (build ").append(details.versionCode).append(")")
                    append("\nPackage: ").append(details.packageName)
                    append("\nDevice: ").append(details.deviceModel)
                    append("\nAndroid: ").append(details.androidRelease)
                        .append(" (API ").append(details.sdkInt).append(")")
                }
            }
        return MailMessage(RECIPIENT, subject, body)
    }

    /** The full message as one copyable block -- the fallback for a device with no mail app. */
    fun plainText(message: MailMessage): String = "To: ${message.to}\nSubject: ${message.subject}\n\n${message.body}"
}
