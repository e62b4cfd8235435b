/*
 * Two diagnostics screens. DiagnosticsScreen shows the logging card, a summary of the log, and the
 * export, clear and test actions of a DiagnosticsViewModel. DiagnosticsEventsScreen filters the
 * events of a DiagnosticsEventsViewModel and lists them under a header item. Each screen collects
 * its model's ui flow with collectAsState and reacts to the flags the model sets, such as
 * pendingShare and confirmingClear, while the buttons only call model methods. Export works as a
 * handshake: exportLog starts it, and the screen hands the resulting pendingShare to the share
 * sheet, calling shareStarted first and shareFailed if the handoff returns false.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.AppDetails
import com.selvilix.snotex.presentation.DiagnosticsContent
import com.selvilix.snotex.presentation.DiagnosticsEventFilter
import java.time.ZoneId
import java.util.Locale

/** The diagnostics place: the logging switch, the log's summary, export and share, clear. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(
    model: DiagnosticsViewModel,
    details: AppDetails,
    back: () -> Unit,
    onOpenEvents: () -> Unit,
) {
    // collectAsState keeps collecting for as long as this is composed. The State object is handed
    // to DiagnosticsCardContent as is.
    val state = model.ui.collectAsState()
    val ui = state.value
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    // The effect is keyed on model, so it starts once per model instance, and its coroutine is
    // cancelled when the screen leaves composition.
    LaunchedEffect(model) { model.watchWrites() }
    // Hands a built export to the share sheet once.
    LaunchedEffect(ui.pendingShare) {
        // A null pendingShare ends the effect without doing anything.
        val share = ui.pendingShare ?: return@LaunchedEffect
        // shareStarted is called before the handoff. If shareDiagnosticsExport returns false, the
        // same file goes to shareFailed.
        model.shareStarted()
        if (!shareDiagnosticsExport(context, share.file)) model.shareFailed(share.file)
    }
    Scaffold(topBar = { TopAppBar(title = { Text(DiagnosticsContent.TITLE) }, navigationIcon = { DiagnosticsBackButton(back) }) }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(Modifier.fillMaxWidth()) { DiagnosticsCardContent(model, state) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val log = ui.log
                    Heading(DiagnosticsContent.ACTIONS_SECTION)
                    // With no log, eventsFact gets null events, false and 0, and the size suffix
                    // is left out. With a log, " · " and the size text are appended.
                    Text(
                        DiagnosticsContent.eventsFact(log?.events, log?.unreadable == true, log?.unreadableLines ?: 0) +
                            (log?.let { " · " + DiagnosticsContent.sizeText(it.sizeBytes) } ?: ""),
                        Modifier.padding(horizontal = 16.dp),
                    )
                    Text(
                        "Last event: " + DiagnosticsContent.lastEventText(log?.lastEventAt, zone, Locale.getDefault()),
                        Modifier.padding(horizontal = 16.dp),
                    )
                    if (ui.writeFailed) Notice(DiagnosticsContent.WRITE_FAILED)
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // exportEnabled and exportRowDetail below take the same four inputs, so
                        // the button's state and the line under it always agree. Change both calls
                        // together.
                        OutlinedButton(
                            onClick = { model.exportLog(details.summaryLine(), zone) },
                            enabled = DiagnosticsContent.exportEnabled(log?.events, log?.unreadableLines ?: 0, log?.unreadable == true, ui.exporting),
                        ) { Text(DiagnosticsContent.EXPORT_LOG) }
                        // requestClear only asks. The dialog below appears once the model sets
                        // confirmingClear.
                        OutlinedButton(onClick = model::requestClear) { Text(DiagnosticsContent.CLEAR_LOG) }
                    }
                    Text(
                        DiagnosticsContent.exportRowDetail(log?.events, log?.unreadableLines ?: 0, log?.unreadable == true, ui.exporting),
                        Modifier.padding(horizontal = 16.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    ui.exportNotice?.let { Notice(it) }
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The test event button is disabled while ui.enabled is false.
                        OutlinedButton(onClick = model::writeTestEvent, enabled = ui.enabled) { Text(DiagnosticsContent.WRITE_TEST_EVENT) }
                        OutlinedButton(onClick = onOpenEvents) { Text(DiagnosticsContent.VIEW_EVENTS) }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold. Both dismissing it and tapping cancel call
    // cancelClear.
    if (ui.confirmingClear) {
        AlertDialog(
            onDismissRequest = model::cancelClear,
            title = { Text(DiagnosticsContent.CLEAR_TITLE) },
            text = { Text(DiagnosticsContent.CLEAR_MESSAGE) },
            confirmButton = { TextButton(onClick = model::confirmClear) { Text(DiagnosticsContent.CLEAR_CONFIRM) } },
            dismissButton = { TextButton(onClick = model::cancelClear) { Text(DiagnosticsContent.CLEAR_CANCEL) } },
        )
    }
}

/** Recent events, newest first, with search, a level filter, copy and reload. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsEventsScreen(model: DiagnosticsEventsViewModel, onBack: () -> Unit) {
    val uiState = model.ui.collectAsState()
    val ui = uiState.value
    // rememberSaveable keeps the query, the level and the copy notice across configuration
    // changes.
    val queryState = rememberSaveable { mutableStateOf("") }
    val levelState = rememberSaveable { mutableStateOf(DiagnosticsEventFilter.LevelFilter.ALL) }
    val copyNoticeState = rememberSaveable { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val zone = ZoneId.systemDefault()
    WatchWritesEffect(model)
    // Only a non-blank query or a level other than ALL counts as filtering. For example, a query
    // of two spaces is not filtering, although apply still receives it unchanged.
    val filtering = queryState.value.isNotBlank() || levelState.value != DiagnosticsEventFilter.LevelFilter.ALL
    // shown is recomputed on every composition from the latest events, query and level.
    val shown = DiagnosticsEventFilter.apply(ui.events, queryState.value, levelState.value)
    Scaffold(topBar = { TopAppBar(title = { Text(DiagnosticsContent.EVENTS_TITLE) }, navigationIcon = { DiagnosticsBackButton(onBack) }) }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(key = "header") {
                DiagnosticsEventsHeader(queryState, levelState, shown, filtering, clipboard, zone, model, copyNoticeState, uiState)
            }
            // The notice appears once the header sets a non-empty text, and stays for as long as
            // that text is non-empty.
            if (copyNoticeState.value.isNotEmpty()) item(key = "copied") { Text(copyNoticeState.value) }
            // The empty text waits for loaded, so before the first load the list shows only the
            // header.
            if (ui.loaded && shown.isEmpty()) {
                item(key = "empty") { Text(DiagnosticsContent.emptyText(ui.loggingOn, filtering, ui.readFailed, ui.unreadableLines)) }
            }
            items(shown) { event ->
                Text(DiagnosticsContent.eventLine(event, zone), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The heading semantics let a screen reader jump between sections.
 */
@Composable
internal fun Heading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp).semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The error colour marks the notice as a problem, not as plain detail.
 */
@Composable
internal fun Notice(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The level filter: one chip per choice. */
@Composable
internal fun LevelChoice(selected: DiagnosticsEventFilter.LevelFilter, onChoose: (DiagnosticsEventFilter.LevelFilter) -> Unit) {
    // Chips follow the declaration order of LevelFilter.entries, and a tap reports the level
    // without changing any state here.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DiagnosticsEventFilter.LevelFilter.entries.forEach { level ->
            FilterChip(selected = level == selected, onClick = { onChoose(level) }, label = { Text(level.label) })
        }
    }
}
