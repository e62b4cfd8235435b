package com.selvilix.snotex.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.selvilix.snotex.presentation.DiagnosticsShareSpec
import com.selvilix.snotex.presentation.MailMessage

import java.io.File

/**
 * Hands a diagnostics export to an ACTION_SEND chooser.
 *
 * Returns `true` when the chooser was started, `false` when the file could not be
 * shared or no activity could take the intent.
 *
 * The URI is also put into the clip data so the read grant reaches the app picked
 * in the chooser.
 */
internal fun shareDiagnosticsExport(context: Context, file: File, mail: MailMessage? = null): Boolean {
    val uri = try {
        FileProvider.getUriForFile(
            context,
            DiagnosticsShareSpec.authority(context.packageName),
            file
        )
    } catch (e: IllegalArgumentException) {
        // A file outside the provider's paths cannot be shared; there is no fallback to a file URI.
        return false
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(
            Intent.EXTRA_SUBJECT,
            mail?.subject
                ?: "SnoTeX diagnostics"
        )
        mail?.let {
            // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(it.to))
            putExtra(Intent.EXTRA_TEXT, it.body)
        }
        clipData = ClipData.newRawUri("SnoTeX diagnostics", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Only the chooser is started, so it carries the read grant flag too, not just the inner
    // intent.
    val chooser = Intent.createChooser(
        intent,
        if (mail == null) "Share diagnostics with" else "Choose an email app for your feedback"
    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(chooser)
        true
    } catch (e: ActivityNotFoundException) {
        // No app could take the share.
        false
    } catch (e: SecurityException) {
        // A refused launch is reported like a missing app, so the caller gets one false result for
        // both.
        false
    }
}
