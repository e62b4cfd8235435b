package com.selvilix.snotex.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.presentation.ResortRowModel
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.presentation.SwipeRevealRules
import com.selvilix.snotex.ui.theme.warningColor
import kotlinx.coroutines.flow.distinctUntilChanged

// ── Screen ──────────────────────────────────────────────────────────────────

@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    resortsViewModel: ResortsDashboardViewModel,
    onAddStations: () -> Unit,
    onOpenStation: (String) -> Unit,
    onAddResorts: () -> Unit,
    onOpenResort: (String) -> Unit,
) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val resortsUi by resortsViewModel.ui.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var pendingRemoval by remember { mutableStateOf<StationRowModel?>(null) }
    var revealedStationId by remember { mutableStateOf<String?>(null) }
    var revealedActionLayout by remember {
        mutableStateOf<SwipeRevealRules.ActionLayout?>(null)
    }
    val stationListState = rememberLazyListState()
    val undo by viewModel.undo.collectAsStateWithLifecycle()
    var pendingResortRemoval by remember { mutableStateOf<ResortRowModel?>(null) }
    // Saveable, so the chosen list survives configuration changes. The other screen state here is
    // plain remember and resets.
    var listState by rememberSaveable { mutableStateOf(DashboardList.STATIONS) }
    val showingResorts = listState == DashboardList.RESORTS
    val isWideWindow = rememberIsWideWindow()
    val density = LocalDensity.current
    // Stay 0.dp until the content reports the measured reveal widths. The floating actions read
    // them to place themselves.
    var startRevealWidth by remember { mutableStateOf(0.dp) }
    var endRevealWidth by remember { mutableStateOf(0.dp) }
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    val rows = ui.rows
    // Rebuilt only when a new rows list arrives. With duplicate station ids, the last row wins.
    val rowsById = remember(rows) { rows.associateBy { it.stationId } }
    // Station updates are collected while the station list is shown and the
    // screen is started. The rows are read through an updated-state map so the
    // running collector always sees the current rows without restarting.
    val rowsByIdState = rememberUpdatedState(rowsById)
    // Keyed on showingResorts, so switching to resorts cancels this collector and switching back
    // starts a new one. repeatOnLifecycle also cancels it below STARTED and restarts it on the
    // next start.
    LaunchedEffect(lifecycle, viewModel, showingResorts) {
        if (!showingResorts) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.stationUpdates.collect { update ->
                    val changed =
                        rowsByIdState.value[update.stationId] ?: return@collect
                    // Every cached prior in the update is folded into the same row, in the order
                    // the batch lists them.
                    update.priorsByBatch.forEach { cached ->
                        viewModel.applyDataUpdate(cached, changed)
                    }
                    // Keep the updated row where it was: folding an update can
                    // reproject the rows above it, so re-anchor it to the offset
                    // it had before this fold.
                    val stationId = update.stationId
                    // No frame has run since applyDataUpdate, so layoutInfo still shows the
                    // pre-fold layout and this is the row's old offset. Only a row that is visible
                    // gets re-anchored.
                    val anchorOffset = stationListState.layoutInfo.visibleItemsInfo
                        .firstOrNull { it.key == stationId }?.offset
                    if (anchorOffset != null) {
                        // Waits one frame so layoutInfo reflects the folded rows before the row's
                        // new position is read.
                        withFrameNanos {
                            val refreshed = stationListState.layoutInfo.visibleItemsInfo
                                .firstOrNull { it.key == stationId }
                            // The row can leave the visible items after the fold; then no scroll
                            // is requested.
                            if (refreshed != null) {
                                stationListState.requestScrollToItem(
                                    index = refreshed.index,
                                    scrollOffset = refreshed.offset - anchorOffset,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Refresh whenever the screen reaches STARTED.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        viewModel.refreshIfDue()
    }
    // Also refresh once when the screen is first composed.
    LaunchedEffect(Unit) {
        viewModel.refreshIfDue()
    }
    // Refresh when connectivity is restored.
    ReconnectionEffect(viewModel) {
        viewModel.refreshOnReconnection()
    }

    // Refresh resorts on start while the resorts list is shown.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Stations are refreshed on every start. Resorts are refreshed only when their list is the
        // one shown.
        if (showingResorts) resortsViewModel.refreshIfDue()
    }

    // Refresh resorts when switching to the resorts list or changing its filter.
    val selectedResortFilter = resortsUi.filter?.selected
    // Keyed on the selected resort filter too, so changing the filter triggers refreshIfDue again.
    LaunchedEffect(showingResorts, selectedResortFilter) {
        // Skipped while the stations list is shown.
        if (showingResorts) resortsViewModel.refreshIfDue()
    }

    // Keyed on the message value, so a repeat of the same text while it is still set does not show
    // again. dismissMessage runs only after the snackbar ends. A message change cancels the effect
    // first, so dismissMessage is skipped for the earlier message.
    LaunchedEffect(ui.message) {
        val message = ui.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.dismissMessage()
    }

    // Keyed by notice id so each removal gets its own undo snackbar.
    LaunchedEffect(undo?.id) {
        val notice = undo ?: return@LaunchedEffect
        when (
            snackbarHostState.showSnackbar(
                notice.message,
                actionLabel = "Undo",
                duration = SnackbarDuration.Long,
            )
        ) {
            SnackbarResult.ActionPerformed -> viewModel.undoRemoval(notice.id)
            SnackbarResult.Dismissed -> viewModel.dismissUndo(notice.id)
        }
    }
    // Drop any pending undo once the dashboard is left.
    DropUndoWhenLeft(viewModel) {
        viewModel.dropUndo()
    }

    // Any scroll closes the revealed row. Its action position would no longer match the row.
    LaunchedEffect(stationListState.isScrollInProgress) {
        if (stationListState.isScrollInProgress) {
            revealedStationId = null
        }
    }

    // Close the revealed action once its row's layout no longer matches the one
    // it was opened against.
    LaunchedEffect(stationListState) {
        // Reads revealedStationId and the list layout, so it re-evaluates when either changes. A
        // revealed row that scrolls out of view has a null layout here.
        snapshotFlow {
            val stationId = revealedStationId
            stationId != null && SwipeRevealRules.actionLayoutChanged(
                revealedActionLayout,
                actionLayoutFor(stationListState, stationId),
            )
        }.distinctUntilChanged().collect { changed ->
            if (changed) {
                revealedStationId = null
                revealedActionLayout = null
            }
        }
    }

    // A filter or list change closes any revealed row.
    LaunchedEffect(ui.filter?.selected, listState) {
        revealedStationId = null
    }
    // Keyed on the list of ids, so adding, removing or reordering rows re-checks the reveal. A
    // revealed id that is gone is cleared.
    LaunchedEffect(ui.rows.map { it.stationId }) {
        if (ui.rows.none { it.stationId == revealedStationId }) {
            revealedStationId = null
        }
    }

    // Shares the snackbar host with station messages. showSnackbar queues, so one message waits
    // while the other is shown.
    LaunchedEffect(resortsUi.message) {
        val message = resortsUi.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        resortsViewModel.dismissMessage()
    }

    Scaffold(
        topBar = { DashboardTopBar() },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            DashboardFloatingActions(
                showingResorts = showingResorts,
                onAddResorts = onAddResorts,
                onAddStations = onAddStations,
                density = density,
                startRevealWidth = startRevealWidth,
                endRevealWidth = endRevealWidth,
            )
        },
    ) { padding ->
        DashboardContent(
            viewModel = viewModel,
            resortsViewModel = resortsViewModel,
            showingResorts = showingResorts,
            isWideWindow = isWideWindow,
            listState = listState,
            onListChange = { listState = it },
            resortsUi = resortsUi,
            ui = ui,
            stationListState = stationListState,
            revealedStationId = revealedStationId,
            onRevealedStationIdChange = { revealedStationId = it },
            revealedActionLayout = revealedActionLayout,
            onRevealedActionLayoutChange = { revealedActionLayout = it },
            startRevealWidth = startRevealWidth,
            onStartRevealWidthChange = { startRevealWidth = it },
            endRevealWidth = endRevealWidth,
            onEndRevealWidthChange = { endRevealWidth = it },
            onRequestRemoval = { pendingRemoval = it },
            onRequestResortRemoval = { pendingResortRemoval = it },
            onAddStations = onAddStations,
            onOpenStation = onOpenStation,
            onAddResorts = onAddResorts,
            onOpenResort = onOpenResort,
            paddingValues = padding,
        )
    }

    // Dismissing or cancelling clears the target without removing. Confirm removes, then clears
    // the target so the dialog closes.
    pendingResortRemoval?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingResortRemoval = null },
            title = { Text("Remove ${target.name}?") },
            text = {
                Text("The resort is removed from the dashboard. Its saved report goes with it.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        resortsViewModel.remove(target.resortId)
                        pendingResortRemoval = null
                    },
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { pendingResortRemoval = null }) { Text("Cancel") }
            },
        )
    }

    // Same flow as the resort dialog. Clearing pendingRemoval is what takes the dialog off screen.
    pendingRemoval?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = { Text("Remove ${target.name}?") },
            text = {
                Text(
                    "The station is removed from offline use. Its saved readings, favorites, and " +
                        "notes go with it, but past trip snapshots keep their record of it.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.remove(target.stationId)
                        pendingRemoval = null
                    },
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Null when the row is not among the visible items. Offsets and sizes are in pixels, as reported
 * by the list layout.
 */
private fun actionLayoutFor(
    stationListState: LazyListState,
    stationId: String,
): SwipeRevealRules.ActionLayout? {
    val layout = stationListState.layoutInfo
    val item = layout.visibleItemsInfo.firstOrNull {
        it.key == stationId
    } ?: return null
    return SwipeRevealRules.ActionLayout(
        itemOffset = item.offset,
        itemSize = item.size,
        viewportStart = layout.viewportStartOffset,
        viewportEnd = layout.viewportEndOffset,
    )
}

/**
 * Uses the row's current position if the action fits there. Otherwise it scrolls the list by the
 * amount from SwipeRevealRules and measures again. Returns null when the row is not visible, no
 * scroll is given, the scroll is zero, or the action still does not fit.
 */
private suspend fun actionWindowFor(
    stationListState: LazyListState,
    stationId: String,
    controlSizePx: Int,
): PositionedStationAction? {
    val initialLayout = actionLayoutFor(stationListState, stationId) ?: return null
    val initialWindow = actionWindow(
        controlSizePx = controlSizePx,
        layout = initialLayout,
    )
    if (initialWindow != null) {
        return PositionedStationAction(initialWindow, initialLayout)
    }

    val scrollBy = SwipeRevealRules.scrollForAction(
        itemOffset = initialLayout.itemOffset,
        itemSize = initialLayout.itemSize,
        viewportStart = initialLayout.viewportStart,
        viewportEnd = initialLayout.viewportEnd,
        controlSize = controlSizePx,
    ) ?: return null
    // The action did not fit in place, so a zero scroll cannot make room for it.
    if (scrollBy == 0) return null

    stationListState.scrollBy(scrollBy.toFloat())
    // Waits one frame so layoutInfo reflects the scroll before the row is looked up again.
    withFrameNanos {}
    val revealedLayout = actionLayoutFor(stationListState, stationId) ?: return null
    val revealedWindow = actionWindow(
        controlSizePx = controlSizePx,
        layout = revealedLayout,
    ) ?: return null
    return PositionedStationAction(revealedWindow, revealedLayout)
}

private fun actionWindow(
    controlSizePx: Int,
    layout: SwipeRevealRules.ActionLayout,
): SwipeRevealRules.ActionWindow? = SwipeRevealRules.actionWindow(
    itemOffset = layout.itemOffset,
    itemSize = layout.itemSize,
    viewportStart = layout.viewportStart,
    viewportEnd = layout.viewportEnd,
    controlSize = controlSizePx,
)

/**
 * Horizontally scrolling chip row over the filter options.
 */
@Composable
private fun FilterRow(ui: DashboardFilterUi, onSelect: (DashboardFilter) -> Unit) {
    LazyRow(
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            horizontal = 16.dp,
            vertical = 4.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(ui.options, key = { key(it.filter) }) { option ->
            val selected = option.filter == ui.selected
            FilterChip(
                selected = selected,
                onClick = { onSelect(option.filter) },
                label = { Text(option.label) },
                modifier = Modifier.semantics {
                    // Adds "group" to group chips so screen readers can tell them from the fixed
                    // filters.
                    contentDescription = if (option.filter is DashboardFilter.Group) {
                        "${option.label}, group"
                    } else {
                        option.label
                    }
                },
            )
        }
    }
}

/**
 * LazyRow keys must be unique and stable. The "group:" prefix keeps a group id from colliding with
 * the "all" or "ungrouped" keys.
 */
private fun key(filter: DashboardFilter): String = when (filter) {
    DashboardFilter.All -> "all"
    DashboardFilter.Ungrouped -> "ungrouped"
    is DashboardFilter.Group -> "group:${filter.id}"
}

/** Empty state for a filter selection without rows, with a way back to all. */
@Composable
fun FilteredEmptyState(title: String, body: String, onShowAll: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onShowAll) { ShowAllLabel() }
    }
}

/**
 * Warning card on the error container color for a station that could not be read.
 */
@Composable
private fun UnreadableWarning() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Default.Warning,
                contentDescription = null, // adjacent text carries the meaning
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            Column {
                Text(
                    "SNOTEL recheck overdue",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Text(
                    "This station may no longer be reporting. Saved data may be out of " +
                        "date; it is kept unless you remove it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}

// ── Empty state ─────────────────────────────────────────────────────────────

@Composable
private fun EmptyState(onAddStations: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No stations yet", style = MaterialTheme.typography.titleLarge)
        Text(
            "Add SNOTEL stations to see snow depth, how it's trending, and how fresh the " +
                "reading is. Your stations stay available offline.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onAddStations) { AddStationsLabel() }
    }
}
