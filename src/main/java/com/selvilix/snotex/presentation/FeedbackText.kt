/*
 * Holds all fixed Feedback screen copy as constants, plus small pure functions that choose wording
 * from the caller's state: whether a log is being attached, whether app details are included, and
 * whether diagnostics are offered. Nothing here keeps state, so each call depends only on its
 * argument. noticeText turns a FeedbackNotice from FeedbackSender.perform into the line shown to
 * the user. actionLabel gives the label for each secondary FeedbackAction.
 */
package com.selvilix.snotex.presentation

/** The fixed copy for the Feedback screen. */
object FeedbackText {
    const val TITLE = "Feedback"

    const val INTRO =
        "Send a suggestion, a bug report or a general note. Feedback opens in your email app with your " +
            "message ready, addressed to contact@feedback.example."

    const val TYPE_LABEL = "Kind of feedback"
    const val SUBJECT_LABEL = "Subject (optional)"
    const val MESSAGE_LABEL = "Your message"

    const val BUG_REPORT_HINT = "Describe what happened and what you were doing when it did."

    const val APP_DETAILS_TOGGLE = "Include app details"
    const val REVIEW_LOG = "Review diagnostic log"
    /**
     * Returned by sendButton(false). With a log attached, sendButton returns the private
     * SEND_BUTTON_WITH_LOG label instead.
     */
    const val SEND_BUTTON = "Open email app"
    // Attaching relabels the primary action: only a share sheet can carry an attachment.
    private const val SEND_BUTTON_WITH_LOG = "Choose email app"

    const val SHARE_MESSAGE = "Share message"
    const val COPY_MESSAGE = "Copy message"
    const val COPY_ADDRESS = "Copy contact@feedback.example"
    const val PRIVACY_TITLE = "What is sent, and when"

    /**
     * The matching help text comes from attachHelp. For example, attachHelp(true) yields "...the
     * ones Recent events lists) and the app details line shown on this screen. The log is read
     * when you tap “Choose email app”." That closing sentence spells out the button name
     * literally, so renaming SEND_BUTTON_WITH_LOG does not update it.
     */
    const val ATTACH_LABEL = "Attach diagnostic log"
    const val SEND_HELP = "Opens your email app with the message ready. Nothing is sent until you press Send there."
    const val REVIEW_HELP = "Opens Recent events, where you can read and filter the entries. Your message stays here."

    /** The help line under the attach row, naming whether the app details line goes into the file. */
    fun attachHelp(includeAppDetails: Boolean): String =
        "Adds one text file with the newest diagnostic events (up to 400, the ones Recent events lists)" +
            (
                if (includeAppDetails) {
                    " and the app details line shown on this screen"
                } else {
                    ", without the app details line"
                }
            ) +
            ". The log is read when you tap \u201cChoose email app\u201d."

    const val SHARE_CHOOSER_TITLE = "Choose an email app for your feedback"

    /** Chooser title for sharing the plain message. */
    const val SHARE_MESSAGE_CHOOSER_TITLE = "Share your feedback message"

    /**
     * Example: sendButton(true) gives "Choose email app" and sendButton(false) gives "Open email
     * app". The label changes because only the share sheet route can carry the attachment.
     */
    fun sendButton(attaching: Boolean): String = if (attaching) SEND_BUTTON_WITH_LOG else SEND_BUTTON

    /**
     * The attaching text is written inline here. The non-attaching branch returns SEND_HELP
     * unchanged, so both call paths keep the same plain help line.
     */
    fun sendHelp(attaching: Boolean): String = if (attaching) {
        "Opens Android's share sheet with your message and the diagnostic log ready to attach. " +
            "Choose your email app there. Nothing is sent until you press Send in that app."
    } else {
        SEND_HELP
    }

    const val APP_DETAILS_HELP = "Adds the app version, the phone model and the Android version to the email, " +
        "exactly as shown here:"

    /**
     * Within this object, only privacyPoints(true) uses this line. When diagnostics are not
     * offered, it is replaced by a sentence saying that no logs are collected or attached.
     */
    const val DIAGNOSTICS_POINT =
        "Diagnostic logs are optional. They may contain technical information about the app and your " +
            "device. You can review them before attaching them. No diagnostic log is attached unless " +
            "you choose to include it."
    private const val ADDRESS_POINT =
        "Your email address is visible to us because the message comes from your email account."
    /**
     * Both privacyPoints lists begin with NOTHING_SENT_POINT and end with ADDRESS_POINT. Edits to
     * these two private constants therefore show up whether or not diagnostics are offered.
     */
    private const val NOTHING_SENT_POINT =
        "Nothing is sent until you press Send in your email app, or in another app you choose to share your " +
            "message with. SnoTeX never sends feedback itself, and you can edit or delete anything first."

    /** What is sent and when, shown before sending. */
    fun privacyPoints(diagnosticsOffered: Boolean): List<String> = if (diagnosticsOffered) {
        // Each branch returns exactly four points in the same order: nothing sent, email contents,
        // diagnostics, and sender address. Only the second and third points differ between the
        // branches, so any new point must be added to both lists to keep them parallel.
        listOf(
            NOTHING_SENT_POINT,
            "The email holds your message and, if you leave \u201cInclude app details\u201d on, the one " +
                "line of app details shown on this screen. If you tick \u201cAttach diagnostic log\u201d " +
                "(offered while diagnostics logging is on), the email also carries one text file of " +
                "diagnostic events, and that file has the app details line only while \u201cInclude app " +
                "details\u201d is on. SnoTeX adds nothing else: not your saved stations, groups, checklists " +
                "or any other data from the app.",
            DIAGNOSTICS_POINT,
            ADDRESS_POINT,
        )
    } else {
        // With logging off, the points say so -- no attach line.
        listOf(
            NOTHING_SENT_POINT,
            "The email holds your message and, if you leave \u201cInclude app details\u201d on, the one " +
                "line of app details shown on this screen. SnoTeX adds nothing else: not your saved " +
                "stations, groups, checklists or any other data from the app.",
            "SnoTeX for Android does not collect or attach logs or diagnostic reports.",
            ADDRESS_POINT,
        )
    }

    /**
     * The when is an expression over the enum with no else branch. Adding a FeedbackAction entry
     * therefore fails to compile until a label is chosen here. Null means the action has no label
     * of its own.
     */
    fun actionLabel(action: FeedbackAction): String? = when (action) {
        FeedbackAction.OPEN_EMAIL_APP -> null // the send button carries that action
        // These labels are literal strings that equal SHARE_MESSAGE, COPY_MESSAGE and
        // COPY_ADDRESS. Changing one of those constants does not change the label returned here.
        FeedbackAction.SHARE_MESSAGE -> "Share message"
        FeedbackAction.COPY_MESSAGE -> "Copy message"
        FeedbackAction.COPY_ADDRESS -> "Copy contact@feedback.example"
    }

    /** The displayed text for [notice], or null when nothing is shown. */
    fun noticeText(notice: FeedbackNotice): String? = when (notice) {
        // NONE is the only notice that maps to null, meaning no line is shown. As with
        // actionLabel, a new FeedbackNotice entry needs a branch here before the code compiles.
        FeedbackNotice.NONE -> null
        FeedbackNotice.EMAIL_OPENED -> NOTICE_OPENED
        FeedbackNotice.NO_EMAIL_APP -> NOTICE_NO_EMAIL_APP
        FeedbackNotice.SHARE_TEXT_OPENED -> NOTICE_SHARE_TEXT_OPENED
        FeedbackNotice.SHARE_TEXT_UNAVAILABLE -> NOTICE_SHARE_TEXT_UNAVAILABLE
        FeedbackNotice.COPIED -> NOTICE_COPIED
        FeedbackNotice.COPY_FAILED -> NOTICE_COPY_FAILED
        // The notices for attaching the log are written inline rather than as constants. Each one
        // states what was and was not attached or opened, and that the message is still on screen.
        FeedbackNotice.SHARE_OPENED ->
            "Android's share sheet opened with your message and the diagnostic log ready to attach. " +
                "SnoTeX can't tell whether you chose an app or sent anything. Your message is still here."
        FeedbackNotice.LOG_EMPTY ->
            "The diagnostic log is empty now, so nothing was attached and nothing was opened. " +
                "Your message is still here."
        FeedbackNotice.LOG_UNREADABLE ->
            "The diagnostic log couldn't be read, so nothing was attached and nothing was opened. " +
                "Your message is still here."
        FeedbackNotice.LOG_FILE_FAILED ->
            "Couldn't prepare the diagnostic log file, so nothing was attached and nothing was " +
                "opened. Your message is still here. Try again, or turn off \u201cAttach diagnostic " +
                "log\u201d to go on without it."
        FeedbackNotice.SHARE_FAILED ->
            "Couldn't open the share sheet, so nothing was attached or shared, and the log file was " +
                "removed. Your message is still here. You can copy the message alone; the log is not " +
                "part of a copy."
        FeedbackNotice.CONSENT_VOIDED ->
            "Your choice to attach the diagnostic log no longer applies (the log may have been " +
                "cleared, or SnoTeX restarted), so nothing was attached and nothing was opened. " +
                "Choose \u201cAttach diagnostic log\u201d again to attach the current log. " +
                "Your message is still here."
        FeedbackNotice.NOT_OFFERED ->
            "Diagnostic logs aren't available right now, so nothing was attached and nothing was " +
                "opened. Your message is still here."
    }

    /**
     * NOTICE_OPENED and NOTICE_NO_EMAIL_APP are public. The other notice constants are private, so
     * code outside this object reaches those texts only through noticeText.
     */
    const val NOTICE_OPENED =
        "Your email app opened with your message. SnoTeX can't tell whether you sent it. " +
            "Your message is still here in case you cancelled; leaving Feedback clears it."
    const val NOTICE_NO_EMAIL_APP =
        "No email app was found on this device, so nothing was opened or sent. Your message is still " +
            "here. You can share it with another app, or copy it and paste it into any email app or " +
            "service, addressed to contact@feedback.example."
    private const val NOTICE_SHARE_TEXT_OPENED =
        "Android's share sheet opened with your message. SnoTeX can't tell whether you chose an app " +
            "or sent anything. Your message is still here."
    private const val NOTICE_SHARE_TEXT_UNAVAILABLE =
        "Android's share sheet couldn't open, so nothing was shared. Your message is still here. " +
            "You can copy it and paste it into any app."
    private const val NOTICE_COPIED =
        "Your message was copied, with the address and subject. SnoTeX has not sent anything. " +
            "Your message is still here."
    private const val NOTICE_COPY_FAILED =
        "Couldn't copy your message, so nothing was copied or sent. Your message is still here."
}
