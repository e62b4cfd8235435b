package com.selvilix.snotex.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.selvilix.snotex.presentation.MailMessage
import com.selvilix.snotex.util.AppLog

/**
 * Hand a plain web link to whatever app the device prefers for it. Returns true
 * only when an app accepted it; a failure is logged.
 */
fun openInBrowser(
    context: Context,
    url: String,
): Boolean =
    try {
        // startActivity throws instead of returning a status, so true only means an app was found
        // and launched, not that the page loaded.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // BROWSABLE keeps this to apps that handle links.
                .addCategory(Intent.CATEGORY_BROWSABLE),
        )
        true
    } catch (caught: ActivityNotFoundException) {
        AppLog.w("Links", "No app can open a web link", caught)
        false
    } catch (caught: SecurityException) {
        AppLog.w("Links", "The app that handles web links refused it", caught)
        false
    }

/**
 * Hand a prepared message to an installed mail app. Everything about the
 * message is built by the presentation layer; this only launches it. Returns
 * true only when a mail app accepted the draft.
 */
fun openEmailApp(
    context: Context,
    message: MailMessage,
): Boolean {
    val spec = message.toIntentSpec()
    val intent =
        Intent(spec.action, Uri.parse(spec.dataUri))
            .putExtra(Intent.EXTRA_EMAIL, spec.recipients.toTypedArray())
            .putExtra(Intent.EXTRA_SUBJECT, spec.subject)
            .putExtra(Intent.EXTRA_TEXT, spec.text)
    return try {
        context.startActivity(intent)
        true
    } catch (caught: ActivityNotFoundException) {
        AppLog.w("Feedback", "No email app can handle mailto:", caught)
        false
    } catch (caught: SecurityException) {
        AppLog.w("Feedback", "The email app refused the draft", caught)
        false
    }
}

/**
 * Share the prepared message as plain text through the system chooser.
 * Returns false when no app handles it.
 */
fun shareFeedbackText(
    context: Context,
    message: MailMessage,
): Boolean {
    val spec = message.toTextShareSpec()
    val sendText =
        Intent(spec.action)
            .setType(spec.mimeType)
            .putExtra(Intent.EXTRA_EMAIL, spec.recipients.toTypedArray())
            .putExtra(Intent.EXTRA_SUBJECT, spec.subject)
            .putExtra(Intent.EXTRA_TEXT, spec.text)
    return try {
        // The chooser asks the user every time instead of going to a default app. A failure here
        // comes back as false with no log entry.
        context.startActivity(Intent.createChooser(sendText, "Share your feedback message"))
        true
    } catch (caught: ActivityNotFoundException) {
        false
    } catch (caught: SecurityException) {
        false
    }
}

/**
 * Hand a call number to whatever app dials it. A failure is logged and
 * reported as false.
 */
fun openDialer(
    context: Context,
    number: String,
): Boolean {
    // Only digits and '+' are allowed, so no other text lands in the tel: URI.
    val dialable = number.isNotEmpty() && number.all { it.isDigit() || it == '+' }
    // Empty input, or any space, dash or bracket, rejects the number before anything is launched.
    // For example, "+4412345" passes and "0123 456" does not.
    if (!dialable) return false
    return try {
        // ACTION_DIAL only fills in the dialer, so the user still places the call and no call
        // permission is needed.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        true
    } catch (caught: ActivityNotFoundException) {
        AppLog.w("Links", "No app can dial a number", caught)
        false
    } catch (caught: SecurityException) {
        AppLog.w("Links", "The dialer refused the number", caught)
        false
    }
}
