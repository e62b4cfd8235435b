/*
 * Builds the dashboard screen, which shows either a station list or a resort list, switched by a
 * segmented control, inside one scaffold with a top bar, an add button and a shared snackbar host.
 * DashboardScreen reads state from two view models and keeps the state that spans both lists:
 * which station row has its swipe action revealed, which removal awaits confirmation, and how wide
 * the add button is. It passes these down to DashboardContent and the row composables as values
 * and change callbacks. Its effects collect station updates, report the forecast points of visible
 * rows, trigger refreshes on start, first composition and reconnection, and show message and undo
 * snackbars. A revealed swipe action may scroll the list to make room for itself through
 * actionWindowFor, and the screen closes the reveal whenever scrolling, layout, filter, list or
 * rows change under it.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.domain.FreshnessTone
import com.selvilix.snotex.presentation.ResortRowModel
import com.selvilix.snotex.presentation.StationRemovalContent
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.presentation.SwipeRevealRules
import com.selvilix.snotex.ui.theme.warningColor
import kotlinx.coroutines.flow.distinctUntilChanged

// ── Screen ──────────────────────────────────────────────────────────────────

@Composable
internal fun DashboardScreen(
    viewModel: DashboardViewModel,
    resortsViewModel: ResortsDashboardViewModel,
    onAddStations: () -> Unit,
    onOpenStation: (String) -> Unit,
    onAddResorts: () -> Unit,
    onOpenResort: (String) -> Unit,
) {
    // Both flows are read only while the lifecycle is at least STARTED. The station ui supplies
    // rows, filter, status, empty state, message and refresh flag for the station list.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val resortsUi by resortsViewModel.ui.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // A non-null value shows the station confirmation dialog further down. Clearing it, by Remove,
    // Cancel or dismissal, closes the dialog.
    var pendingRemoval by remember { mutableStateOf<StationRowModel?>(null) }
    // Only one station row can be revealed at a time, because the reveal is a single id rather
    // than a flag on each row.
    var revealedStationId by remember { mutableStateOf<String?>(null) }
    // The layout the revealed row had when its action window was last looked up. The layout-change
    // effect compares it with the row's current layout.
    var revealedActionLayout by remember {
        mutableStateOf<SwipeRevealRules.ActionLayout?>(null)
    }
    // Hoisted here rather than left to the LazyColumn so the effects, actionWindowFor and the rows
    // all read the same state. It also outlives switching to the resorts list, because it stays in
    // this composable's composition while the station LazyColumn leaves.
    val stationListState = rememberLazyListState()
    val undo by viewModel.undo.collectAsStateWithLifecycle()
    var pendingResortRemoval by remember { mutableStateOf<ResortRowModel?>(null) }
    // rememberSaveable keeps the chosen list across configuration changes. The plain remember
    // values above are rebuilt empty.
    var shownList by rememberSaveable { mutableStateOf(DashboardList.STATIONS) }
    val showingResorts = shownList == DashboardList.RESORTS
    val isWideWindow = rememberIsWideWindow()
    val density = LocalDensity.current
    // Stay 0.dp until the floating actions report their measured widths (start: the stations
    // button, end: the resorts button). The content reads them to keep the list clear of the button.
    var startRevealWidth by remember { mutableStateOf(0.dp) }
    var endRevealWidth by remember { mutableStateOf(0.dp) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val rows = ui.rows
    // Rebuilt only when the rows list instance changes, so lookups by station id stay cheap on
    // each update.
    val rowsById = remember(rows) { rows.associateBy { it.stationId } }
    // Station updates are collected while the station list is shown and the
    // screen is started. The rows are read through an updated-state map so the
    // running collector always sees the current rows without restarting.
    val rowsByIdState = rememberUpdatedState(rowsById)
    // showingResorts is a key, so switching lists cancels this collector and, on return to
    // stations, starts a fresh one.
    LaunchedEffect(lifecycle, viewModel, showingResorts) {
        if (!showingResorts) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An update for a station not in the current rows is skipped by return@collect,
                // and collection continues with the next update.
                viewModel.stationUpdates.collect { update ->
                    val changed =
                        rowsByIdState.value[update.stationId] ?: return@collect
                    // Each cached prior in the update is folded with the same current row, one
                    // applyDataUpdate call per batch entry.
                    update.priorsByBatch.forEach { cached ->
                        viewModel.applyDataUpdate(cached, changed)
                    }
                    // Keep the updated row where it was: folding an update can
                    // reproject the rows above it, so re-anchor it to the offset
                    // it had before this fold.
                    val stationId = update.stationId
                    // The offset is taken before the fold takes effect in layout. This works
                    // because the list has its items keyed by station id, which makes
                    // visibleItemsInfo keys match stationId.
                    val anchorOffset = stationListState.layoutInfo.visibleItemsInfo
                        .firstOrNull { it.key == stationId }?.offset
                    if (anchorOffset != null) {
                        // Waits for the next frame so the lookup below sees the layout after the
                        // fold. If the row has left the visible items by then, nothing is
                        // scrolled.
                        withFrameNanos {
                            val refreshed = stationListState.layoutInfo.visibleItemsInfo
                                .firstOrNull { it.key == stationId }
                            if (refreshed != null) {
                                // The old offset is passed negated, so a row that sat 120 px into
                                // the viewport is requested at its new index with scrollOffset
                                // -120, placing it back 120 px down instead of at the top.
                                stationListState.requestScrollToItem(
                                    index = refreshed.index,
                                    scrollOffset = -anchorOffset,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The visible station rows ask for their forecasts while the station list is shown and the
    // screen is started; otherwise nothing is asked for.
    LaunchedEffect(lifecycle, viewModel, showingResorts) {
        // With the resorts list shown, the view model is told no station points are visible and no
        // collector starts.
        if (showingResorts) return@LaunchedEffect viewModel.clearVisibleForecastPoints()
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                // The block reads layoutInfo and the rows map, so it re-runs on scrolling,
                // relayout or new rows. distinctUntilChanged then forwards only point sets that
                // differ from the last one.
                snapshotFlow {
                    val layout = stationListState.layoutInfo
                    pointsInViewport(
                        layout.visibleItemsInfo.map { VisibleForecastItem(it.key, it.offset, it.size) },
                        layout.viewportStartOffset,
                        layout.viewportEndOffset,
                        rowsByIdState.value,
                    )
                }.distinctUntilChanged().collect { viewModel.visibleForecastPoints(it) }
            } finally {
                // Runs when the lifecycle drops below STARTED or the effect is cancelled by a key
                // change, so the view model does not keep points for a list nobody is looking at.
                viewModel.clearVisibleForecastPoints()
            }
        }
    }
    // Refresh whenever the screen reaches STARTED.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // This and the first-composition effect can both fire when the screen first appears. Both
        // call refreshIfDue rather than forcing a refresh.
        viewModel.refreshIfDue()
    }
    // Also refresh once when the screen is first composed.
    LaunchedEffect(Unit) {
        viewModel.refreshIfDue()
    }
    // Refresh when connectivity is restored.
    ReconnectionEffect(viewModel) {
        // The block runs through ReconnectionEffect and asks the station view model for a
        // reconnection refresh.
        viewModel.refreshOnReconnection()
    }

    // Refresh resorts on start while the resorts list is shown.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Does nothing while the stations list is shown, so returning to the app on the stations
        // list refreshes stations only.
        if (showingResorts) resortsViewModel.refreshIfDue()
    }

    // Refresh resorts when switching to the resorts list or changing its filter.
    val selectedResortFilter = resortsUi.filter?.selected
    // Also runs on first composition. With the stations list shown, the key changes still restart
    // the effect but nothing is refreshed.
    LaunchedEffect(showingResorts, selectedResortFilter) {
        // Skipped while the stations list is shown.
        if (showingResorts) resortsViewModel.refreshIfDue()
    }

    // showSnackbar suspends until the snackbar goes away, and only then is the message dismissed.
    // If the message changes first, this run is cancelled and dismissMessage is not called for the
    // old one.
    LaunchedEffect(ui.message) {
        val message = ui.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.dismissMessage()
    }

    // Keyed by notice id so each removal gets its own undo snackbar.
    LaunchedEffect(undo?.id) {
        // Starting a new notice cancels the previous run while its snackbar is up, so neither
        // undoRemoval nor dismissUndo is called for that earlier notice from here.
        val notice = undo ?: return@LaunchedEffect
        when (
            snackbarHostState.showSnackbar(
                notice.message,
                actionLabel = "Undo",
                duration = SnackbarDuration.Long,
            )
        ) {
            // The Undo action restores the removal. Any other end of the snackbar, such as a
            // timeout or a swipe, reports it as dismissed.
            SnackbarResult.ActionPerformed -> viewModel.undoRemoval(notice.id)
            SnackbarResult.Dismissed -> viewModel.dismissUndo(notice.id)
        }
    }
    // Drop any pending undo once the dashboard is left.
    DropUndoWhenLeft(viewModel) {
        // Called through DropUndoWhenLeft with the station view model.
        viewModel.dropUndo()
    }

    // The effect restarts on every change of the scroll flag. Only the start of a scroll closes
    // the reveal, and its end does nothing.
    LaunchedEffect(stationListState.isScrollInProgress) {
        if (stationListState.isScrollInProgress) {
            revealedStationId = null
        }
    }

    // Close the revealed action once its row's layout no longer matches the one
    // it was opened against.
    LaunchedEffect(stationListState) {
        // Reads the revealed id, the stored layout and the live layout. distinctUntilChanged then
        // lets only a switch to changed through, and that closes the reveal and forgets its
        // layout.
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
    LaunchedEffect(ui.filter?.selected, shownList) {
        // Also runs on first composition, when clearing the already empty reveal does nothing.
        revealedStationId = null
    }
    // A new id list is built on each recomposition, but keys compare by equality, so this reruns
    // only when the ids or their order change. A revealed row that is no longer listed, for
    // example after removal, is closed.
    LaunchedEffect(ui.rows.map { it.stationId }) {
        if (ui.rows.none { it.stationId == revealedStationId }) {
            revealedStationId = null
        }
    }

    // Resort messages go to the same SnackbarHostState, which shows one snackbar at a time, so a
    // resort message waits behind a station message or undo notice.
    LaunchedEffect(resortsUi.message) {
        val message = resortsUi.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        resortsViewModel.dismissMessage()
    }

    // The floating action reports its width back through the two callbacks, and the content uses
    // those widths for the lists' end padding.
    Scaffold(
        topBar = { DashboardTopBar() },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            DashboardFloatingActions(
                showingResorts = showingResorts,
                onAddResorts = onAddResorts,
                onAddStations = onAddStations,
                density = density,
                onStartRevealWidthChange = { startRevealWidth = it },
                onEndRevealWidthChange = { endRevealWidth = it },
            )
        },
    ) { padding ->
        DashboardContent(
            viewModel = viewModel,
            resortsViewModel = resortsViewModel,
            showingResorts = showingResorts,
            isWideWindow = isWideWindow,
            shownList = shownList,
            onListChange = { shownList = it },
            resortsUi = resortsUi,
            ui = ui,
            stationListState = stationListState,
            revealedStationId = revealedStationId,
            onRevealedStationIdChange = { revealedStationId = it },
            onRevealedActionLayoutChange = { revealedActionLayout = it },
            startRevealWidth = startRevealWidth,
            endRevealWidth = endRevealWidth,
            onRequestRemoval = { pendingRemoval = it },
            onRequestResortRemoval = { pendingResortRemoval = it },
            onAddStations = onAddStations,
            onOpenStation = onOpenStation,
            onAddResorts = onAddResorts,
            onOpenResort = onOpenResort,
            paddingValues = padding,
        )
    }

    // Confirming removes the resort and closes the dialog. Cancel and outside dismissal only close
    // it.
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

    // This confirmation path is used by onRemoveRequested on a station card. The swipe action's
    // onRemove in StationRowItem removes without this dialog.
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
 * Captures the row's offset and size and the viewport bounds from the current layoutInfo. It
 * returns null when the row is not among the visible items.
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
 * Finds where a station's revealed action fits. It first tries the row where it stands. If no
 * window fits, it asks SwipeRevealRules how far to scroll, scrolls the list by that many pixels,
 * waits a frame and tries once more. It returns null when the row is not visible, no scroll is
 * given, the scroll is zero, the row is gone after scrolling, or the retry still yields no window.
 * Each result carries the layout it was computed from.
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
        minimum = controlSizePx,
    ) ?: return null
    // A zero scroll would leave the layout as it was, so the retry could only repeat the failed
    // lookup.
    if (scrollBy == 0) return null

    stationListState.scrollBy(scrollBy.toFloat())
    // layoutInfo is read after a frame so the second lookup sees the positions produced by the
    // scroll.
    withFrameNanos {}
    val revealedLayout = actionLayoutFor(stationListState, stationId) ?: return null
    val revealedWindow = actionWindow(
        controlSizePx = controlSizePx,
        layout = revealedLayout,
    ) ?: return null
    return PositionedStationAction(revealedWindow, revealedLayout)
}

/**
 * Unpacks an ActionLayout into the separate arguments SwipeRevealRules.actionWindow takes, with
 * controlSizePx as the minimum.
 */
private fun actionWindow(
    controlSizePx: Int,
    layout: SwipeRevealRules.ActionLayout,
): SwipeRevealRules.ActionWindow? = SwipeRevealRules.actionWindow(
    itemOffset = layout.itemOffset,
    itemSize = layout.itemSize,
    viewportStart = layout.viewportStart,
    viewportEnd = layout.viewportEnd,
    minimum = controlSizePx,
)

/**
 * Horizontally scrolling chip row over the filter options.
 */
@Composable
private fun FilterRow(ui: DashboardFilterUi, onSelect: (DashboardFilter) -> Unit) {
    // The chip row scrolls sideways when the options are wider than the screen, with 8.dp between
    // chips.
    LazyRow(
        contentPadding = PaddingValues(
            horizontal = 16.dp,
            vertical = 4.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from the filter, not the position, so a chip keeps its identity when options
        // are added or reordered.
        items(ui.options, key = { key(it.filter) }) { option ->
            val selected = option.filter == ui.selected
            FilterChip(
                selected = selected,
                onClick = { onSelect(option.filter) },
                label = { Text(option.label) },
                modifier = Modifier.semantics {
                    // Group chips get ", group" added to their spoken label, so a group named like
                    // a built-in option is still told apart.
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
 * Group keys are prefixed, so a group whose id is all gets the key group:all and cannot collide
 * with the All chip's key all.
 */
private fun key(filter: DashboardFilter): String = when (filter) {
    DashboardFilter.All -> "all"
    DashboardFilter.Ungrouped -> "ungrouped"
    is DashboardFilter.Group -> "group:${filter.id}"
}

/** Empty state for a filter selection without rows, with a way back to all. */
@Composable
fun FilteredEmptyState(title: String, body: String, onShowAll: () -> Unit) {
    // Centered title, body and a Show all button, with 24.dp vertical padding and 12.dp between
    // parts.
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
 * Status text on a lightly tinted surface; warning statuses use the warning
 * color, all others stay in the calm on-surface-variant color.
 */
@Composable
fun StatusBadge(status: StatusBadgeUi) {
    // The same color draws the text and, at 12% alpha, the background, so a warning badge is
    // tinted and colored in one hue.
    val color = if (status.isWarning) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.12f),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            status.text,
            style = MaterialTheme.typography.bodyMedium,
            color = color,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * Warning card on the error container color for saved [places] that could not be read.
 */
@Composable
private fun UnreadableWarning(places: String) {
    // The places word is put into both sentences, so passing stations gives "Saved stations can't
    // be read".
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
                    "Saved $places can't be read",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Text(
                    "SnoTeX couldn't read your saved $places, so they aren't listed. The " +
                        "file is kept as it is.",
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
    // The caller's modifier is applied before the padding, so fillParentMaxSize from the list item
    // sizes the whole block and the content is centered within it.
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

@Composable
private fun AddStationsLabel() {
    // Shared by the empty state button and the station add button, so both read the same.
    Text("Add station")
}

@Composable
private fun ShowAllLabel() {
    // Used by every filtered empty state's button.
    Text("Show all")
}

// ── Scaffold parts ──────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DashboardTopBar() {
    // The top bar holds only the title, with no actions.
    TopAppBar(title = { Text("Dashboard") })
}

/**
 * The add button of the list shown. Its measured width goes to the start (stations) or end
 * (resorts) width, so the list can keep clear of it.
 */
@Composable
private fun DashboardFloatingActions(
    showingResorts: Boolean,
    onAddResorts: () -> Unit,
    onAddStations: () -> Unit,
    density: Density,
    onStartRevealWidthChange: (Dp) -> Unit,
    onEndRevealWidthChange: (Dp) -> Unit,
) {
    // Keyed, so switching lists measures the other button afresh.
    androidx.compose.runtime.key(showingResorts) {
        // onSizeChanged reports after measuring, converted to dp with the passed density. For
        // example, 168 px at density 2.0 becomes 84.dp. Only the width for the shown list is
        // updated, and the other one keeps its last value.
        ExtendedFloatingActionButton(
            text = { if (showingResorts) Text("Add resort") else AddStationsLabel() },
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            onClick = if (showingResorts) onAddResorts else onAddStations,
            modifier = Modifier.onSizeChanged { size ->
                val width = with(density) { size.width.toDp() }
                // The stations button feeds the start width and the resorts button the end width.
                if (showingResorts) onEndRevealWidthChange(width) else onStartRevealWidthChange(width)
            },
        )
    }
}

/** The Stations / Resorts control, then the chosen list inside a pull-to-refresh box. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DashboardContent(
    viewModel: DashboardViewModel,
    resortsViewModel: ResortsDashboardViewModel,
    showingResorts: Boolean,
    isWideWindow: Boolean,
    shownList: DashboardList,
    onListChange: (DashboardList) -> Unit,
    resortsUi: ResortsDashboardUi,
    ui: DashboardUi,
    stationListState: LazyListState,
    revealedStationId: String?,
    onRevealedStationIdChange: (String?) -> Unit,
    onRevealedActionLayoutChange: (SwipeRevealRules.ActionLayout?) -> Unit,
    startRevealWidth: Dp,
    endRevealWidth: Dp,
    onRequestRemoval: (StationRowModel) -> Unit,
    onRequestResortRemoval: (ResortRowModel) -> Unit,
    onAddStations: () -> Unit,
    onOpenStation: (String) -> Unit,
    onAddResorts: () -> Unit,
    onOpenResort: (String) -> Unit,
    paddingValues: PaddingValues,
) {
    // The segmented control sits above the pull-to-refresh box and stays fixed while the list
    // below scrolls.
    Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Segments follow DashboardList.entries order, and itemShape gets each entry's ordinal
            // and the entry count so the outer segments get the rounded ends.
            DashboardList.entries.forEach { list ->
                SegmentedButton(
                    selected = list == shownList,
                    onClick = { onListChange(list) },
                    shape = SegmentedButtonDefaults.itemShape(list.ordinal, DashboardList.entries.size),
                ) { Text(list.label) }
            }
        }
        // Both the refreshing flag and the refresh action come from the list currently shown.
        PullToRefreshBox(
            isRefreshing = if (showingResorts) resortsUi.isRefreshing else ui.isRefreshing,
            onRefresh = if (showingResorts) resortsViewModel::pullToRefresh else viewModel::pullToRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            if (showingResorts) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    resortsUi.filter?.let { filter ->
                        FilterRow(filter, remember(viewModel) { FilterSelectAction(viewModel) })
                    }
                    // No state is passed here, so this list keeps its own scroll state, and that
                    // state is dropped when the branch leaves composition on switching to
                    // stations.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding =
                            PaddingValues(
                                start = 16.dp,
                                top = 8.dp,
                                end = listEndPadding(isWideWindow, endRevealWidth),
                                bottom = 96.dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Removal only asks for confirmation. Show all resets the filter to
                        // DashboardFilter.All.
                        resortItems(
                            ui = resortsUi,
                            onAddResorts = onAddResorts,
                            onOpenResort = onOpenResort,
                            onRequestRemoval = onRequestResortRemoval,
                            onStartFresh = resortsViewModel::startFresh,
                            onShowAll = { viewModel.select(DashboardFilter.All) },
                        )
                    }
                }
            } else {
                // The station list gets the start width as its add button width, while the resort
                // list uses the end width.
                DashboardPullToRefreshContent(
                    wide = isWideWindow,
                    stationListState = stationListState,
                    ui = ui,
                    onAddStations = onAddStations,
                    viewModel = viewModel,
                    onOpenStation = onOpenStation,
                    addButtonWidth = startRevealWidth,
                    onRequestRemoval = onRequestRemoval,
                    revealedStationId = revealedStationId,
                    onRevealedStationIdChange = onRevealedStationIdChange,
                    onRevealedActionLayoutChange = onRevealedActionLayoutChange,
                )
            }
        }
    }
}

// Content of the dashboard's PullToRefreshBox: optional filter row above the station list.
@Composable
private fun BoxScope.DashboardPullToRefreshContent(
    wide: Boolean,
    stationListState: LazyListState,
    ui: DashboardUi,
    onAddStations: () -> Unit,
    viewModel: DashboardViewModel,
    onOpenStation: (String) -> Unit,
    addButtonWidth: Dp,
    onRequestRemoval: (StationRowModel) -> Unit,
    revealedStationId: String?,
    onRevealedStationIdChange: (String?) -> Unit,
    onRevealedActionLayoutChange: (SwipeRevealRules.ActionLayout?) -> Unit,
) {
    // Lays out the optional filter row and then the station LazyColumn with the shared list state.
    Column(modifier = Modifier.fillMaxSize()) {
        ui.filter?.let { filter ->
            val onSelect = remember(viewModel) { FilterSelectAction(viewModel) }
            FilterRow(filter, onSelect)
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = stationListState,
            contentPadding = PaddingValues(
                start = 16.dp,
                end = listEndPadding(wide, addButtonWidth),
                top = 8.dp,
                bottom = 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Until the first load only the loading item is shown. After it, the order is the
            // unreadable card, the status badge, the empty state, then the station rows.
            if (!ui.hasLoaded) {
                item(key = "loading") { DashboardLoadingItem() }
            } else {
                if (ui.savedStationsUnreadable) item(key = "unreadable") { DashboardUnreadableItem() }
                ui.status?.let { status ->
                    item(key = "status") { DashboardStatusItem(status) }
                }
                // Each empty case uses the same key, empty, since at most one of them is shown.
                when (ui.empty) {
                    DashboardEmpty.NONE -> Unit
                    DashboardEmpty.NO_STATIONS -> item(key = "empty") { DashboardNoStationsItem(onAddStations) }
                    DashboardEmpty.NOTHING_IN_GROUP -> item(key = "empty") { DashboardNothingInGroupItem(viewModel) }
                    DashboardEmpty.NOTHING_UNGROUPED -> item(key = "empty") { DashboardNothingUngroupedItem(viewModel) }
                }
                val rows = ui.rows
                // Rows are keyed by stationId. The update anchor and actionLayoutFor match
                // visibleItemsInfo keys against station ids and depend on this.
                items(
                    count = rows.size,
                    key = { index -> rows[index].stationId },
                ) { index ->
                    StationRowItem(
                        station = rows[index],
                        onOpenStation = onOpenStation,
                        viewModel = viewModel,
                        stationListState = stationListState,
                        onRequestRemoval = onRequestRemoval,
                        revealedStationId = revealedStationId,
                        onRevealedStationIdChange = onRevealedStationIdChange,
                        onRevealedActionLayoutChange = onRevealedActionLayoutChange,
                    )
                }
            }
        }
    }
}

// ── List items ──────────────────────────────────────────────────────────────

@Composable
private fun DashboardLoadingItem() {
    // The spinner sits centered in a full-width box with 48.dp above and below.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun DashboardUnreadableItem() {
    // Passes stations as the word for the shared warning card.
    UnreadableWarning("stations")
}

/** Lazy list item body for one badge. */
@Composable
private fun DashboardStatusItem(status: StatusBadgeUi) {
    // Wraps the badge so the list item has a named body.
    StatusBadge(status)
}

@Composable
private fun LazyItemScope.DashboardNoStationsItem(onAddStations: () -> Unit) {
    // fillParentMaxSize makes the item as tall as the list viewport, so the empty message is
    // centered on screen rather than at the top.
    EmptyState(onAddStations, modifier = Modifier.fillParentMaxSize())
}

@Composable
private fun DashboardNothingInGroupItem(viewModel: DashboardViewModel) {
    // Show all resets the station filter to All.
    FilteredEmptyState(
        title = "Nothing in this group yet",
        body = "Choose stations for it from Groups, or switch to All.",
        onShowAll = { viewModel.select(DashboardFilter.All) },
    )
}

@Composable
private fun DashboardNothingUngroupedItem(viewModel: DashboardViewModel) {
    // Shown when the Ungrouped filter has no stations. Show all resets the filter to All.
    FilteredEmptyState(
        title = "Every station is in a group",
        body = "Stations that are in no group are listed under Ungrouped. Switch to All to see them all.",
        onShowAll = { viewModel.select(DashboardFilter.All) },
    )
}

/**
 * One swipeable station card; the reveal and the removal request are owned by the screen.
 */
@Composable
private fun StationRowItem(
    station: StationRowModel,
    onOpenStation: (String) -> Unit,
    viewModel: DashboardViewModel,
    stationListState: LazyListState,
    onRequestRemoval: (StationRowModel) -> Unit,
    revealedStationId: String?,
    onRevealedStationIdChange: (String?) -> Unit,
    onRevealedActionLayoutChange: (SwipeRevealRules.ActionLayout?) -> Unit,
) {
    // Confirming removal clears the reveal first; each window lookup also stores its layout,
    // or null, as the revealed action layout.
    StationCard(
        row = station,
        onClick = remember(onOpenStation, station) { StationOpenAction(onOpenStation, station) },
        onRemoveRequested = { onRequestRemoval(station) },
        swipe = StationSwipe(
            label = "Remove",
            description = StationRemovalContent.dashboardActionDescription(station.name),
            revealed = revealedStationId == station.stationId,
            onRevealedChange = { revealed ->
                if (revealed) {
                    // Revealing this row replaces any other revealed id, which closes that row.
                    onRevealedStationIdChange(station.stationId)
                } else if (revealedStationId == station.stationId) {
                    // A close is applied only if this row is still the revealed one. If row B was
                    // revealed after A, a late close from A leaves B open.
                    onRevealedStationIdChange(null)
                }
            },
            onRemove = {
                onRevealedStationIdChange(null)
                viewModel.remove(station.stationId)
            },
            visibleActionWindow = { minHeightPx ->
                actionWindowFor(
                    stationListState,
                    station.stationId,
                    minHeightPx,
                ).also { action ->
                    onRevealedActionLayoutChange(action?.layout)
                }?.window
            },
        ),
    )
}

/** The resorts list: loading, the unreadable card, an empty state, then the resort cards. */
private fun LazyListScope.resortItems(
    ui: ResortsDashboardUi,
    onAddResorts: () -> Unit,
    onOpenResort: (String) -> Unit,
    onRequestRemoval: (ResortRowModel) -> Unit,
    onStartFresh: () -> Unit,
    onShowAll: () -> Unit,
) {
    // Before the first load only the loading item is added, and nothing else is listed.
    if (!ui.hasLoaded) {
        item(key = "loading") { DashboardLoadingItem() }
        return
    }
    // The warning card comes with Start fresh, which calls the resorts view model's startFresh.
    if (ui.unreadable) {
        item(key = "unreadable") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                UnreadableWarning("resorts")
                Button(onClick = onStartFresh) { Text("Start fresh") }
            }
        }
    }
    // Each empty case uses the key empty, and NONE adds no item.
    when (ui.empty) {
        ResortsDashboardEmpty.NONE -> Unit
        // The no-resorts message fills the viewport and offers an add button.
        ResortsDashboardEmpty.NO_RESORTS -> item(key = "empty") {
            Column(
                modifier = Modifier.fillParentMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("No resorts yet", style = MaterialTheme.typography.titleLarge)
                Button(onClick = onAddResorts) { Text("Add resort") }
            }
        }
        ResortsDashboardEmpty.NOTHING_IN_GROUP -> item(key = "empty") {
            FilteredEmptyState("Nothing in this group yet", "Choose resorts for it from Groups, or switch to All.", onShowAll)
        }
        ResortsDashboardEmpty.NOTHING_UNGROUPED -> item(key = "empty") {
            FilteredEmptyState(
                "Every resort is in a group",
                "Resorts that are in no group are listed under Ungrouped. Switch to All to see them all.",
                onShowAll,
            )
        }
    }
    // Keyed by resortId, so a card's menu state follows its resort when rows move.
    items(ui.rows, key = { it.resortId }) { row ->
        ResortCard(row, onOpenResort, onRequestRemoval)
    }
}

/** A resort's name with its ⋮ menu, then its lines; warning lines use the warning color. */
@Composable
private fun ResortCard(
    row: ResortRowModel,
    onOpenResort: (resortId: String) -> Unit,
    onRemoveRequested: (ResortRowModel) -> Unit,
) {
    // Remembered per card item. Because items are keyed by resortId, an open menu stays with its
    // resort.
    val menuOpen = remember { mutableStateOf(false) }
    // Uses the row captured here; removal hands over the whole row, not just its resortId.
    Card(onClick = { onOpenResort(row.resortId) }, modifier = Modifier.fillMaxWidth()) {
        // The end padding is smaller so the menu button sits near the card edge, and the lines add
        // their own 12.dp end padding.
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(row.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Box {
                    // Tapping the ⋮ button opens the dropdown, and dismissing it closes the
                    // dropdown.
                    IconButton(onClick = { menuOpen.value = true }) { ResortCardMoreIcon(row) }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        ResortCardRemoveMenuItem({ onRemoveRequested(row) }, menuOpen)
                    }
                }
            }
            // Only lines with the WARNING tone use the warning color, and all other tones use the
            // on-surface-variant color.
            for (line in row.lines) {
                Text(
                    line.text,
                    modifier = Modifier.padding(end = 12.dp),
                    color = if (line.tone == FreshnessTone.WARNING) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun ResortCardMoreIcon(row: ResortRowModel) {
    // The glyph alone would be read poorly, so the description names the resort the actions belong
    // to.
    val resolvedModifier = Modifier.semantics {
        contentDescription = "More actions for ${row.name}"
    }
    // The ⋮ glyph is drawn as text in the titleLarge style rather than as an icon.
    Text(text = "\u22EE", modifier = resolvedModifier, style = MaterialTheme.typography.titleLarge)
}

@Composable
private fun ResortCardRemoveMenuItem(onRemoveRequested: () -> Unit, menuOpen: MutableState<Boolean>) {
    // The menu is closed before removal is requested, so the dropdown is gone when the
    // confirmation dialog appears.
    val onClick = remember(onRemoveRequested) { { menuOpen.value = false; onRemoveRequested() } }
    DropdownMenuItem(text = { Text("Remove resort") }, onClick = onClick)
}
