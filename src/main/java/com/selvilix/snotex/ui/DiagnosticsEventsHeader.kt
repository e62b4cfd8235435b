/*
 * Builds the header at the top of the diagnostics events list, where the user edits the search
 * query and level filter and acts on the entries currently shown. Query and level live in
 * MutableState objects owned by the caller, and the header only writes to them; the filtered list
 * arrives already computed as shown. Copy puts the shown entries on the clipboard and writes a
 * notice into another caller-owned state, while reload is passed to the view model. Count notes
 * come from DiagnosticsContent, using the shown size and the line counts held in uiState.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.R
import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.presentation.DiagnosticsContent
import com.selvilix.snotex.presentation.DiagnosticsEventFilter
import java.time.ZoneId

/**
 * The header item of the events list: search, level filter, copy/reload actions and the count
 * notes, computed from [shown] (the filtered entries) and the screen state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.DiagnosticsEventsHeader(
    queryState: MutableState<String>,
    levelState: MutableState<DiagnosticsEventFilter.LevelFilter>,
    shown: List<DiagnosticsEvent>,
    filtering: Boolean,
    clipboard: ClipboardManager,
    zone: ZoneId,
    viewModel: DiagnosticsEventsViewModel,
    copyNoticeState: MutableState<String>,
    uiState: State<DiagnosticsEventsUi>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            label = { Text(stringResource(R.string.settings_diagnostics_search)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The clear button exists only while the query has text; clicking it empties the query,
        // which removes the button on the next composition.
        if (queryState.value.isNotEmpty()) {
            TextButton(onClick = { queryState.value = "" }) {
                Text(stringResource(R.string.settings_diagnostics_clear))
            }
        }

        // The level is read once so LevelChoice shows the current choice, and its callback
        // replaces the whole value.
        val levelFilter = levelState.value
        LevelChoice(levelFilter) { levelState.value = it }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The notice count is capped at COPY_LIMIT, so with 250 shown entries and a limit of
            // 100 it reports 100; the button is disabled when nothing is shown.
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString(DiagnosticsContent.copyText(shown, zone)))
                    copyNoticeState.value =
                        DiagnosticsContent.copiedText(shown.take(DiagnosticsContent.COPY_LIMIT).size)
                },
                enabled = shown.isNotEmpty(),
            ) { Text(stringResource(R.string.settings_diagnostics_events_copy)) }
            OutlinedButton(onClick = viewModel::reload) {
                Text(stringResource(R.string.settings_diagnostics_events_reload))
            }
        }

        // Each note returned becomes its own small line of text, and an empty list adds nothing.
        DiagnosticsContent.shownNotes(
            shown = shown.size,
            loadedLines = uiState.value.loadedLines,
            totalLines = uiState.value.totalLines,
            unreadable = uiState.value.unreadableLines,
            filtering = filtering,
        ).forEach { note ->
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
