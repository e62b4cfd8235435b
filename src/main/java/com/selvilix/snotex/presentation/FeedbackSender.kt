package com.selvilix.snotex.presentation

/**
 * Routes resolved actions into their handoffs and turns handoff outcomes into notices. The email
 * handoffs and the log share run through one shared [HandoffGate]: while one holds it, the others
 * are ignored until the UI calls [returnedToScreen].
 */
class FeedbackSender(
    private val openEmailApp: (MailMessage) -> Boolean,
    private val openShareSheet: (MailMessage) -> Boolean,
    private val copyText: (String) -> Boolean,
    private val gate: HandoffGate = HandoffGate(),
) {
    /**
     * Runs [action]. A null return means there is no notice to show (for a handoff, the press was
     * ignored by the send gate) -- leave the visible notice untouched. Non-null is a notice to show.
     */
    fun perform(action: FeedbackAction, draft: FeedbackDraft, details: AppDetails): FeedbackNotice? = when (action) {
        FeedbackAction.OPEN_EMAIL_APP -> hand(
            draft, details, openEmailApp,
            FeedbackNotice.EMAIL_OPENED, FeedbackNotice.NO_EMAIL_APP,
        )
        FeedbackAction.SHARE_MESSAGE -> hand(
            draft, details, openShareSheet,
            FeedbackNotice.SHARE_TEXT_OPENED, FeedbackNotice.SHARE_TEXT_UNAVAILABLE,
        )
        // Copying bypasses the gate, so it still works while a handoff holds it.
        FeedbackAction.COPY_MESSAGE -> {
            val message = FeedbackEmail.compose(draft, details)
            if (copyText(FeedbackEmail.plainText(message))) FeedbackNotice.COPIED else FeedbackNotice.COPY_FAILED
        }
        // Copying the address shows no notice.
        FeedbackAction.COPY_ADDRESS -> {
            // Success and failure both return null, so the visible notice stays as it was.
            copyText("contact@feedback.example")
            null
        }
    }

    private fun hand(
        draft: FeedbackDraft,
        details: AppDetails,
        open: (MailMessage) -> Boolean,
        opened: FeedbackNotice,
        nothing: FeedbackNotice,
    ): FeedbackNotice? {
        // Losing the gate returns null, so the notice from the handoff that already holds it stays
        // on screen.
        if (!gate.tryAcquire()) return null // ignored press -> caller leaves the notice untouched
        // The message is composed only after the gate is won, so an ignored press builds nothing.
        val outcome = open(FeedbackEmail.compose(draft, details))
        // Stamping keeps the gate held until returnedToScreen. Releasing when nothing opened lets
        // the very next press try again at once.
        if (!outcome) gate.release() // opened nothing, so the gate is freed right away
        else gate.stamp()
        return if (outcome) opened else nothing
    }

    /** The visit ended (any resume) -> reopening is allowed again. */
    fun returnedToScreen() = gate.release()

    /** The log share runs through the same gate as the email handoffs. */
    fun beginLogShare() = gate.tryAcquire()

    /**
     * The log handoff's outcome: a handoff that opened a target stamps the gate like an email
     * handoff; one that opened nothing releases the gate, so the next press acts.
     */
    fun logShareEnded(opened: Boolean) {
        if (opened) gate.stamp()
        else gate.release()
    }
}
