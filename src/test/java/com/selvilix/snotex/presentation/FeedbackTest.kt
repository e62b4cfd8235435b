/*
 * Checks the feedback flow: which fallback actions follow each notice, how typed text is clamped
 * and the email composed, and the rules for attaching a log. Also checks a sender that routes each
 * action through one handoff gate driven by a fake clock. The gate blocks another external handoff
 * until the user returns, the window passes or nothing opened, while copying bypasses it.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.presentation.FeedbackAction.COPY_ADDRESS
import com.selvilix.snotex.presentation.FeedbackAction.COPY_MESSAGE
import com.selvilix.snotex.presentation.FeedbackAction.OPEN_EMAIL_APP
import com.selvilix.snotex.presentation.FeedbackAction.SHARE_MESSAGE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedbackTest {

    /**
     * Version name, build number, package, device, Android release and API level, in the order the
     * composed body shows them.
     */
    private val details = AppDetails("1.4.0", 42, "com.selvilix.snotex", "Google Pixel 7", "15", 35)

    @Test
    fun fallbackActionsFollowWhatTheLastAttemptReported() {
        val noMail = FeedbackFlow.actionsFor(FeedbackNotice.NO_EMAIL_APP)
        // With no mail app, the choices are to share, to copy the message or to copy the address.
        assertEquals(listOf(SHARE_MESSAGE, COPY_MESSAGE, COPY_ADDRESS), noMail)
        assertEquals(listOf("Share message", "Copy message", "Copy contact@feedback.example"), noMail.map(FeedbackText::actionLabel))
        assertEquals(listOf(SHARE_MESSAGE, COPY_MESSAGE), FeedbackFlow.actionsFor(FeedbackNotice.SHARE_TEXT_OPENED))
        // Once sharing failed it is not offered again; once copying worked it is not offered again.
        assertEquals(listOf(COPY_MESSAGE, COPY_ADDRESS), FeedbackFlow.actionsFor(FeedbackNotice.SHARE_TEXT_UNAVAILABLE))
        assertEquals(listOf(SHARE_MESSAGE), FeedbackFlow.actionsFor(FeedbackNotice.COPIED))
        assertEquals(listOf(SHARE_MESSAGE, COPY_ADDRESS), FeedbackFlow.actionsFor(FeedbackNotice.COPY_FAILED))
        // Once the email app has opened, no fallback is offered.
        assertEquals(emptyList<FeedbackAction>(), FeedbackFlow.actionsFor(FeedbackNotice.EMAIL_OPENED))
    }

    @Test
    fun limitsClampTypedTextAndComposeTidiesIt() {
        // A 130-character subject is cut to the SUBJECT limit, and a 6001-character message to
        // 6000.
        assertEquals("s".repeat(FeedbackLimits.SUBJECT), FeedbackLimits.clampSubject("s".repeat(130)))
        assertEquals(6000, FeedbackLimits.clampMessage("m".repeat(6001)).length)

        // The subject is trimmed and its line break folded into one space, the message is trimmed,
        // and the app details are appended under App Context.
        val bug = FeedbackDraft(FeedbackType.BUG_REPORT, "  app\n  crashes ", "  It froze.\n", includeAppDetails = true)
        val mail = FeedbackEmail.compose(bug, details)
        assertEquals("[SnoTeX Android][Bug Report] app crashes", mail.subject)
        assertEquals(
            "Feedback Type: Bug Report\n\nMessage:\nIt froze.\n\nApp Context:\nApp Version: 1.4.0 (build 42)\n" +
                "Package: com.selvilix.snotex\nDevice: Google Pixel 7\nAndroid: 15 (API 35)",
            mail.body,
        )
        // An unknown type id falls back to Suggestion. A blank subject leaves only the prefixes,
        // and without app details the body ends after the message.
        val plain = FeedbackEmail.compose(FeedbackDraft(FeedbackType.fromId("nope"), " ", "Hi", false), details)
        assertEquals("[SnoTeX Android][Suggestion]", plain.subject)
        assertEquals("Feedback Type: Suggestion\n\nMessage:\nHi", plain.body)
    }

    @Test
    fun logAttachmentNeedsConsentAndAnOfferAndStaysArmedOnlyForRetryableFailures() {
        // A log is offered only when the build offers it, logging is on and the log can be
        // exported. It is attached only with both consent and an offer.
        assertTrue(FeedbackAttachmentRules.offered(buildOffers = true, loggingOn = true, exportable = true))
        assertFalse(FeedbackAttachmentRules.offered(buildOffers = true, loggingOn = false, exportable = true))
        assertFalse(FeedbackAttachmentRules.attaches(consent = false, offered = true))
        assertFalse(FeedbackAttachmentRules.attaches(consent = true, offered = false))

        // Each outcome maps to the notice of the same name, except FILE_FAILED, which becomes
        // LOG_FILE_FAILED.
        assertEquals(
            FeedbackAttachmentOutcome.entries.map { FeedbackNotice.valueOf(it.name.replace("FILE_FAILED", "LOG_FILE_FAILED")) },
            FeedbackAttachmentOutcome.entries.map(FeedbackAttachmentRules::noticeFor),
        )
        // Consent stays set only after the file step or the share step failed.
        assertEquals(
            listOf(FeedbackAttachmentOutcome.FILE_FAILED, FeedbackAttachmentOutcome.SHARE_FAILED),
            FeedbackAttachmentOutcome.entries.filter(FeedbackAttachmentRules::consentKept),
        )
    }

    @Test
    fun handoffsShareOneGateWhileCopyingAlwaysWorks() {
        // A mutable fake clock and mail-app result let the test drive the gate and the email
        // handoff.
        var millis = 10_000L
        var mailAppFound = true
        val copied = mutableListOf<String>()
        val sender = FeedbackSender(
            openEmailApp = { mailAppFound },
            openShareSheet = { true },
            copyText = { copied += it; true },
            gate = HandoffGate { millis },
        )
        val draft = FeedbackDraft(FeedbackType.GENERAL, "Hello", "Nice app", includeAppDetails = false)
        fun press(action: FeedbackAction) = sender.perform(action, draft, details)

        // The first handoff opens mail and closes the gate.
        assertEquals(FeedbackNotice.EMAIL_OPENED, press(OPEN_EMAIL_APP))
        millis += 100
        // A double tap, or a share while the mail app is open, is ignored and leaves the notice as it was.
        assertNull(press(OPEN_EMAIL_APP))
        assertNull(press(SHARE_MESSAGE))
        // Copying ignores the closed gate and copies the To line, the Subject line and the body as
        // one text.
        assertEquals(FeedbackNotice.COPIED, press(COPY_MESSAGE))
        assertEquals(
            "To: ${FeedbackEmail.RECIPIENT}\nSubject: [SnoTeX Android][General Feedback] Hello\n\n" +
                "Feedback Type: General Feedback\n\nMessage:\nNice app",
            copied.single(),
        )
        // Returning to the screen reopens the gate, so sharing opens at once.
        sender.returnedToScreen()
        assertEquals(FeedbackNotice.SHARE_TEXT_OPENED, press(SHARE_MESSAGE))
        // Moving past the window frees the gate again without a return to the screen.
        millis += HandoffGate.WINDOW_MILLIS
        // Nothing opened frees the gate at once, so the very next press acts again.
        mailAppFound = false
        assertEquals(FeedbackNotice.NO_EMAIL_APP, press(OPEN_EMAIL_APP))
        assertEquals(FeedbackNotice.NO_EMAIL_APP, press(OPEN_EMAIL_APP))

        // Copying the address shows no notice and copies the address its button names.
        assertNull(press(COPY_ADDRESS))
        assertEquals(FeedbackText.COPY_ADDRESS.removePrefix("Copy "), copied.last())
    }
}
