package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.R

/**
 * The starter-packages picker: add bundled starter station packages beside the existing saved stations.
 *
 * The screen owns its top bar, pins the add action to the bottom inside the navigation-bar insets, and shows
 * the result, notices and one selectable checkbox row per package in a single list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StarterPackagesScreen(
    viewModel: StarterPackagesViewModel,
    /** True when the screen was opened from Settings. */
    fromSettings: Boolean,
    onDone: () -> Unit,
) {
    val uiState = viewModel.ui.collectAsStateWithLifecycle()
    val ui by uiState
    val listState = rememberLazyListState()

    // The result content appears at the top of the list, so bring it into view.
    LaunchedEffect(ui.outcome, ui.message) {
        // Index 0 is the intro, not a result card. The outcome and notice cards come right after
        // it, so scrolling to the top brings them into view.
        if (ui.outcome != null || ui.message != null) listState.animateScrollToItem(0)
    }
    // One-shot navigation signal once the run has finished.
    LaunchedEffect(ui.finished) {
        if (ui.finished) {
            // The signal is consumed before onDone runs, while this screen is still composed, so a
            // finished run leads to a single navigation.
            viewModel.consumeFinished()
            onDone()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.starter_packages_title)) },
                navigationIcon = {
                    if (!(fromSettings && ui.isRunning)) {
                        // From Settings, the back action is hidden while a run is in progress. In
                        // every other case it is shown and calls onDone directly.
                        IconButton(onClick = onDone) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.saved_stations_back_cd),
                            )
                        }
                    }
                },
            )
        },
        bottomBar = {
            AddBar(
                ui = ui,
                onAdd = AddAction(viewModel),
                leave = { LeaveButton(uiState, fromSettings, onDone) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Fixed keys let the intro, result cards and section header keep their identity as
            // cards appear and disappear above the rows.
            item(key = "intro") {
                Text(
                    text =
                        stringResource(
                            if (fromSettings) {
                                R.string.starter_packages_intro_settings
                            } else {
                                R.string.starter_packages_intro_import
                            },
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                )
            }
            // A null outcome adds no card. An empty list adds a card with no lines.
            ui.outcome?.let { lines ->
                item(key = "outcome") {
                    OutcomeItem(lines)
                }
            }
            // A saved-data read failure is shown as its own card, not as an empty state.
            if (ui.savedUnreadable) {
                item(key = "unreadable") {
                    NoticeItem(stringResource(R.string.starter_packages_saved_unreadable))
                }
            }
            // The unreadable card above takes precedence over any other message.
            ui.message?.takeIf { !ui.savedUnreadable }?.let { message ->
                item(key = "message") {
                    NoticeItem(message)
                }
            }

            item(key = "section") {
                Text(
                    text = stringResource(R.string.starter_packages_section),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // One selectable checkbox row per starter package, keyed by its id.
            // Row ids must be unique. LazyColumn rejects duplicate keys.
            items(ui.rows, key = { it.id }) { row ->
                val selectable =
                    ui.phase == StarterPackagesPhase.Idle &&
                        !ui.savedUnreadable &&
                        !ui.checking &&
                        ui.message == null
                PackageRow(row = row, enabled = selectable, onClick = { viewModel.toggle(row.id) })
            }
        }
    }
}

/**
 * One selectable row: checkbox plus the region's title, description and detail; tapping anywhere on the row
 * toggles it. `heightIn(min = 56.dp)` keeps the row above the 48dp minimum touch target.
 */
@Composable
internal fun PackageRow(
    row: StarterPackageRow,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the toggle target. The new value is ignored and the view model's toggle
    // decides the state, so row.selected is the only source of truth.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = row.selected,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = { onClick() },
                )
                .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null onCheckedChange makes the checkbox display-only. The row's toggleable handles the
        // tap, so one tap never toggles twice.
        Checkbox(checked = row.selected, onCheckedChange = null, enabled = enabled)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(row.region, style = MaterialTheme.typography.titleMedium)
            Text(
                text = row.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = row.detail,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The bottom bar: the selection summary beside the full-width add action. */
@Composable
private fun AddBar(
    ui: StarterPackagesUi,
    onAdd: () -> Unit,
    leave: @Composable () -> Unit,
) {
    // Insets are padded only at the sides and bottom. The Scaffold places the bar at the bottom,
    // so the top inset is not needed here.
    Surface(
        modifier = Modifier.fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            ),
        tonalElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1 lets the summary wrap in the remaining width, so the button keeps its
            // natural size.
            Text(
                text =
                    when {
                        // Until the saved stations have been read, don't claim anything about them.
                        !ui.hasLoaded -> "Reading your saved stations\u2026"
                        ui.savedUnreadable ->
                            "Your saved stations couldn't be read, so nothing can be added right now."
                        else -> ui.selectionLine
                    },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            leave()
            // canAdd alone decides whether the button is enabled. The label only describes the
            // state.
            Button(onClick = onAdd, enabled = ui.canAdd) {
                if (ui.isAdding) AddBarContent(ui) else Text(
                    when {
                        // The order of these cases matters. While adding, a spinner stands in
                        // for the label. A zero count only shows the none label
                        // when no check is in progress. A message overrides any count.
                        !ui.checking && ui.selectedCount == 0 ->
                            stringResource(R.string.starter_packages_add_none)
                        ui.message != null -> stringResource(R.string.starter_packages_add_disabled)
                        // Only counts above one use the count form. A single selection falls
                        // through to the single label.
                        ui.selectedCount > 1 ->
                            stringResource(R.string.starter_packages_add_many, ui.selectedCount)
                        else -> stringResource(R.string.starter_packages_add_single)
                    },
                )
            }
        }
    }
}

/** The outcome card: one line per [StarterPackagesUi.outcome] entry, announced politely. */
@Composable
internal fun OutcomeCard(lines: List<String>) {
    // With a polite live region, a screen reader announces a new outcome without interrupting
    // current speech.
    Card(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first line is the title; later lines are supporting context.
            lines.forEachIndexed { index, line ->
                Text(
                    text = line,
                    style =
                        if (index == 0) {
                            MaterialTheme.typography.titleMedium
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }
    }
}

/** A notice card on the error container colour, announced politely. */
@Composable
internal fun NoticeCard(text: String) {
    // Uses the same polite announcement as the outcome card, on the error container colours.
    Card(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}
