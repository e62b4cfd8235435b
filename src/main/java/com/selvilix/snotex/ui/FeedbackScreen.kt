/*
 * Shows the feedback form and sends it through the user's email app, with an optional diagnostic
 * log attached through a view model. Form fields live in saveable state, and each recomposition
 * turns them into a FeedbackDraft that the Send button and the notice card pass to a
 * FeedbackSender along with the app details. When an attachment view model is given, the screen
 * follows its ui flow: a pending share opens the share sheet, the outcome becomes a notice that
 * may clear consent, and losing availability also clears consent. Any edit clears the current
 * notice. keepFloatingLabelInView scrolls a focused field's label back into sight when the
 * keyboard opens.
 */
package com.selvilix.snotex.ui

import android.os.Build
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.selvilix.snotex.BuildConfig
import com.selvilix.snotex.presentation.AppDetails
import com.selvilix.snotex.presentation.FeedbackAction
import com.selvilix.snotex.presentation.FeedbackAttachmentOutcome
import com.selvilix.snotex.presentation.FeedbackAttachmentRules
import com.selvilix.snotex.presentation.FeedbackDraft
import com.selvilix.snotex.presentation.FeedbackEmail
import com.selvilix.snotex.presentation.FeedbackLayout
import com.selvilix.snotex.presentation.FeedbackLimits
import com.selvilix.snotex.presentation.FeedbackNotice
import com.selvilix.snotex.presentation.FeedbackSender
import com.selvilix.snotex.presentation.FeedbackText
import com.selvilix.snotex.presentation.FeedbackType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Once the field is focused with the keyboard up, brings the field's top strip,
 * where its floating label sits, into view.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Modifier.keepFloatingLabelInView(requestSelf: Boolean): Modifier {
    // The requester works only because the same instance is attached below through
    // bringIntoViewRequester, which ties it to this field's layout.
    val visibility = remember { BringIntoViewRequester() }
    val density = LocalDensity.current
    // Reading the keyboard inset here, in pixels, makes it a key of the effect below, so the
    // request is made again whenever the keyboard height changes.
    val keyboardHeight = WindowInsets.ime.getBottom(density)
    var focused by remember { mutableStateOf(false) }
    // Filled in by onSizeChanged below and used as the width of the requested strip; until the
    // field is measured it stays 0, so the strip has no width.
    var width by remember { mutableIntStateOf(0) }
    // The strip height is converted to pixels for the current density; for example, 28 dp at a
    // density of 2.75 gives a strip 77 px tall.
    val labelBand = with(density) { 28.dp.toPx() }

    // A change to either key cancels the running block, including its delay, so only the newest
    // focus and keyboard state asks to scroll. requestSelf is not a key, so the value used is the
    // one present when the block starts.
    LaunchedEffect(focused, keyboardHeight) {
        if (!focused || keyboardHeight <= 0 || !requestSelf) {
            return@LaunchedEffect
        }

        // Short pause before asking for the strip.
        delay(150)

        // The rectangle is in the field's own coordinates: its full measured width, from the top
        // edge down to the label band.
        visibility.bringIntoView(Rect(0f, 0f, width.toFloat(), labelBand))
    }

    return this
        .bringIntoViewRequester(visibility)
        .onSizeChanged { width = it.width }
        .onFocusChanged { focused = it.isFocused }
}

/** The feedback form; the message is sent from the user's own email app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(onBack: () -> Unit,
                   attachment: FeedbackAttachmentViewModel? = null,
                   onReviewLog: () -> Unit = {}) {
    // The sender below is remembered with context and clipboard as keys, so its three callbacks
    // are rebuilt whenever either one changes.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val appDetails = remember { currentAppDetails() }
    val sender = remember(context, clipboard) {
        FeedbackSender(
            openEmailApp = { email -> openEmailApp(context, email) },
            openShareSheet = { share -> shareFeedbackText(context, share) },
            copyText = { text -> copyToClipboard(clipboard, text) })
    }
    // This runs on every resume, including when the user comes back from the email app or the
    // share sheet.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { sender.returnedToScreen() }
    // The kind is saved by its id rather than as the enum, and FeedbackType.fromId turns it back
    // into a type below.
    var typeId by rememberSaveable { mutableStateOf(FeedbackType.DEFAULT.id) }
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    // App details start included, while the log attachment starts off until the user turns it on.
    var includeAppDetails by rememberSaveable { mutableStateOf(true) }
    var wantsAttachment by rememberSaveable { mutableStateOf(false) }
    // The notice is saved by its enum name.
    var noticeName by rememberSaveable { mutableStateOf("NONE") }

    // Storing only the name lets rememberSaveable keep the notice when the screen is recreated.
    fun showNotice(value: FeedbackNotice) {
        noticeName = value.name
    }

    // A saved name that matches no entry falls back to NONE.
    val notice = FeedbackNotice.entries.firstOrNull { it.name == noticeName } ?: FeedbackNotice.NONE
    val type = FeedbackType.fromId(typeId)
    // Without a view model, a default FeedbackAttachmentUi is used. Otherwise the flow is
    // collected only while the lifecycle is at least STARTED.
    val attachUi = attachment?.ui?.collectAsStateWithLifecycle()?.value ?: FeedbackAttachmentUi()
    // Attaching needs both the user's consent and current availability, so a saved consent alone
    // never marks the draft for a log.
    val attaching = FeedbackAttachmentRules.attaches(wantsAttachment, attachUi.available)
    // The draft is rebuilt on every recomposition, so Send and the notice card always see the
    // current field values.
    val draft = FeedbackDraft(
        type = type,
        subject = subject,
        message = message,
        includeAppDetails = includeAppDetails,
        attachDiagnosticLog = attaching)
    // The title bar hides when FeedbackLayout finds the keyboard leaves too
    // little height for it.
    val formScroll = rememberScrollState()
    // The keyboard counts as visible whenever its bottom inset is above zero. Together with the
    // screen height in dp, this decides whether the title bar hides.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val screenHeight = LocalConfiguration.current.screenHeightDp

    if (attachment != null) {
        // Attachment work runs only while the screen is started.
        val lifecycleOwner = LocalLifecycleOwner.current
        // repeatOnLifecycle cancels watch() when the screen drops below STARTED and starts it
        // again on return. The keys restart this if the view model or lifecycle owner changes.
        LaunchedEffect(attachment, lifecycleOwner) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { attachment.watch() }
        }
        // Hands a prepared export to the share sheet and reports the result.
        val pendingShare = attachUi.pendingShare
        // A null pending share ends the effect at once. Otherwise the order is shareStarted, then
        // the attempt to open, then shareOpened, or shareFailed with the export file if nothing
        // opened.
        LaunchedEffect(pendingShare) {
            val share = pendingShare ?: return@LaunchedEffect
            attachment.shareStarted()
            val opened = shareDiagnosticsExport(context, share.file, share.mail)
            if (opened) {
                attachment.shareOpened()
            } else {
                attachment.shareFailed(share.file)
            }
        }
        // Shows the share's outcome and drops the consent unless the rules keep it.
        val outcome = attachUi.outcome
        // A null outcome is ignored. outcomeShown is called last, after the notice has been set
        // and consent handled, so the view model is told only once both are done.
        LaunchedEffect(outcome) {
            val finished = outcome ?: return@LaunchedEffect
            // The sender receives true only when the outcome is SHARE_OPENED, and false for every
            // other outcome.
            sender.logShareEnded(finished == FeedbackAttachmentOutcome.SHARE_OPENED)
            showNotice(FeedbackAttachmentRules.noticeFor(finished))
            if (!FeedbackAttachmentRules.consentKept(finished)) {
                wantsAttachment = false
            }
            attachment.outcomeShown()
        }
        // The consent is dropped once attaching is no longer available.
        val available = attachUi.available
        // This also runs on first composition, so a consent restored from saved state is cleared
        // if attaching is not available at that moment.
        LaunchedEffect(available) {
            if (!available) {
                wantsAttachment = false
            }
        }
    }
    Scaffold(topBar = {
        if (!FeedbackLayout.hidesTitleBar(keyboardVisible, screenHeight)) {
            // The decision is made again on every recomposition, so the bar comes back as soon as
            // the keyboard closes or the height allows it.
            TopAppBar(title = { feedbackTitle() }, navigationIcon = { navigationBackButton(onBack) })
        }
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding)
                // The keyboard inset is not part of the scaffold padding, so it
                // is applied here.
                .consumeWindowInsets(padding).fillMaxSize().imePadding().verticalScroll(formScroll).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Send a suggestion, a bug report or a general note. Feedback opens in your email app with your message ready, addressed to support@feedback.example.", style = MaterialTheme.typography.bodyMedium)

            Text("Kind of feedback", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
            // selectableGroup marks the rows as one radio group for accessibility. Each whole row
            // of at least 48 dp is the click target, so the RadioButton gets no click handler of
            // its own.
            Column(modifier = Modifier.selectableGroup()) {
                FeedbackType.entries.forEach { kind ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(selected = kind == type, role = Role.RadioButton) {
                            // Picking a kind also clears any notice, because a notice belongs to
                            // the draft as it was when the notice appeared.
                            typeId = kind.id
                            showNotice(FeedbackNotice.NONE)
                        },
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = kind == type, onClick = null)
                        Text(kind.title, modifier = Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            // Every change passes through clampSubject before it is stored. Whether the label is
            // kept in view depends on labelShouldStayInView for the current subject.
            OutlinedTextField(value = subject,
                onValueChange = {
                    subject = FeedbackLimits.clampSubject(it)
                    showNotice(FeedbackNotice.NONE)
                },
                modifier = Modifier.fillMaxWidth().keepFloatingLabelInView(FeedbackLayout.labelShouldStayInView(subject)),
                label = { subjectLabel() },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
            // The message passes through clampMessage in the same way. Its hint below gets both
            // the chosen kind and the current text.
            OutlinedTextField(value = message,
                onValueChange = {
                    message = FeedbackLimits.clampMessage(it)
                    showNotice(FeedbackNotice.NONE)
                },
                modifier = Modifier.fillMaxWidth().keepFloatingLabelInView(FeedbackLayout.labelShouldStayInView(message)),
                label = { messageLabel() },
                supportingText = { messageSupport(type, message) },
                minLines = 5,
                maxLines = 12,
                singleLine = false,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))

            // The whole row toggles with the Switch role. The Switch has no handler of its own, so
            // there is a single toggle target.
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(value = includeAppDetails, role = Role.Switch) {
                    includeAppDetails = it
                    showNotice(FeedbackNotice.NONE)
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Include app details", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Switch(checked = includeAppDetails, onCheckedChange = null)
            }
            Text("Adds the app version, the phone model and the Android version to the email, exactly as shown here:",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The summary line is always shown. Only its colour changes, dimmed when the details
            // are excluded.
            Text(appDetails.summaryLine(), style = MaterialTheme.typography.bodySmall, color = if (includeAppDetails) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)

            // The attachment controls exist only with a view model that reports attaching as
            // available.
            if (attachment != null && attachUi.available) {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = wantsAttachment,
                        role = Role.Checkbox,
                        enabled = !attachUi.preparing) {
                        // The local checkbox state and the view model are updated together: agree
                        // when checked, withdraw when unchecked. Both the row and the Checkbox are
                        // disabled while an export is being prepared.
                        wantsAttachment = it
                        if (it) {
                            attachment.agree()
                        } else {
                            attachment.withdraw()
                        }
                        showNotice(FeedbackNotice.NONE)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Attach diagnostic log", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Checkbox(checked = wantsAttachment, onCheckedChange = null, enabled = !attachUi.preparing)
                }
                Text(FeedbackText.attachHelp(includeAppDetails),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Opens the log for review; the consent stays as it is.
                OutlinedButton(onClick = {
                    showNotice(FeedbackNotice.NONE)
                    onReviewLog()
                }, modifier = Modifier.heightIn(min = 48.dp)) {
                    reviewLogLabel()
                }
                Text("Opens Recent events, where you can read and filter the entries. Your message stays here.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                privacyCard(attachment != null && attachUi.available)
            }

            // When a log is being attached, nothing happens if beginLogShare returns false, and
            // any current notice also stays as it is. If it returns true, the composed email and
            // the app line from appLineFor go to shareWithLog.
            Button(onClick = {
                if (attaching && attachment != null) {
                    if (sender.beginLogShare()) {
                        showNotice(FeedbackNotice.NONE)
                        attachment.shareWithLog(FeedbackEmail.compose(draft, appDetails),
                            FeedbackAttachmentRules.appLineFor(
                                includeAppDetails,
                                appDetails
                            ))
                    }
                } else {
                    // Without an attachment, perform returns a notice or null. A null result
                    // leaves the current notice as it is.
                    sender.perform(FeedbackAction.OPEN_EMAIL_APP, draft, appDetails)?.let { showNotice(it) }
                }
            }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !attachUi.preparing) {
                sendButtonLabel(attaching)
            }
            Text(FeedbackText.sendHelp(attaching),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            if (notice != FeedbackNotice.NONE) {
                // Keyed on the notice, so each new notice scrolls the form to its end, where the
                // card appears. The polite live region lets accessibility services announce it.
                LaunchedEffect(notice) { formScroll.animateScrollTo(formScroll.maxValue) }
                Card(modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                    // The callback writes noticeName directly, the same way showNotice does, so
                    // the card can swap in a different notice.
                    noticeContent(notice, sender, draft, { noticeName = it.name }, appDetails)
                }
            }
        }
    }
}

@Composable
private fun feedbackTitle() = Text(FeedbackText.TITLE)

@Composable
private fun navigationBackButton(onBack: () -> Unit) = BackButton(onBack)

@Composable
private fun subjectLabel() = Text(FeedbackText.SUBJECT_LABEL)

@Composable
private fun messageLabel() = Text(FeedbackText.MESSAGE_LABEL)

/**
 * rememberUpdatedState gives the hint a state that always holds the newest message. The
 * FeedbackHintText built here is invoked at once.
 */
@Composable
private fun messageSupport(type: FeedbackType, message: String) =
    FeedbackHintText(type, rememberUpdatedState(message))()

@Composable
private fun reviewLogLabel() = Text(FeedbackText.REVIEW_LOG)

/** What is sent, and when: the privacy points for this screen. */
@Composable
private fun privacyCard(diagnosticsOffered: Boolean) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(FeedbackText.PRIVACY_TITLE, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
        // Which points appear depends on whether diagnostics are offered, and each point is drawn
        // as its own bulleted line.
        FeedbackText.privacyPoints(diagnosticsOffered).forEach { point ->
            Text("\u2022 $point", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun sendButtonLabel(attaching: Boolean) = Text(FeedbackText.sendButton(attaching))

/**
 * The card content is built, then invoked with this ColumnScope as its receiver so it can lay out
 * its items in the card's column.
 */
@Composable
private fun ColumnScope.noticeContent(
    notice: FeedbackNotice,
    sender: FeedbackSender,
    draft: FeedbackDraft,
    show: (FeedbackNotice) -> Unit,
    details: AppDetails,
) = FeedbackScreenCardContent(notice, sender, draft, show, details)(this)

/**
 * This is the sender's copyText callback. It returns false when setText throws a RuntimeException
 * and true otherwise.
 */
private fun copyToClipboard(clipboard: ClipboardManager, text: String): Boolean {
    return try {
        clipboard.setText(AnnotatedString(text))
        true
    } catch (_: RuntimeException) {
        false
    }
}

/** Details of this build and device for the feedback email. */
fun currentAppDetails(): AppDetails = AppDetails(
    versionName = BuildConfig.VERSION_NAME,
    versionCode = BuildConfig.VERSION_CODE,
    packageName = BuildConfig.APPLICATION_ID,
    deviceModel = AppDetails.deviceName(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty()),
    androidRelease = Build.VERSION.RELEASE.orEmpty(),
    sdkInt = Build.VERSION.SDK_INT)
