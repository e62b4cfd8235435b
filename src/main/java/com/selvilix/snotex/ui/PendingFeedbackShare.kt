/*
 * Pairs a file with a mail message as one value; equality compares both.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.MailMessage
import java.io.File

data class PendingFeedbackShare(val file: File, val mail: MailMessage)
