package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.presentation.ResortRowModel
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.presentation.SwipeRevealRules

/**
 * Content lambda for a BoxScope. It reads resortsUi and addButtonWidth during composition, so a
 * change to either recomposes the list.
 */
internal class DashboardPullToRefreshContent(
    private val wide: Boolean,
    private val resortsUi: State<ResortsDashboardUi>,
    private val onAddResorts: () -> Unit,
    private val onOpenResort: (String) -> Unit,
    private val resortsViewModel: ResortsDashboardViewModel,
    private val viewModel: DashboardViewModel,
    private val addButtonWidth: MutableState<Dp>,
    private val pendingResortRemoval: MutableState<ResortRowModel?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(p1: BoxScope) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When the UI state carries no filter, no filter row is drawn at all.
            resortsUi.value.filter?.let { filter ->
                FilterRow(filter, viewModel::select)
            }
            // End padding follows the wide layout and the measured add button width. The 96dp
            // bottom padding leaves room under the last item.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding =
                    PaddingValues(
                        start = 16.dp,
                        top = 8.dp,
                        end = listEndPadding(wide, addButtonWidth.value),
                        bottom = 96.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Removal only stores the row in pendingResortRemoval. Show all resets the filter
                // to DashboardFilter.All.
                resortItems(
                    ui = resortsUi.value,
                    onAddResorts = onAddResorts,
                    onOpenResort = onOpenResort,
                    onRequestRemoval = { row -> pendingResortRemoval.value = row },
                    onRetry = resortsViewModel::retry,
                    onShowAll = { viewModel.select(DashboardFilter.All) },
                )
            }
        }
    }
}

// Content of the dashboard's PullToRefreshBox: optional filter row above the station list.
@Composable
internal fun BoxScope.DashboardPullToRefreshContent(
    wide: Boolean,
    stationListState: LazyListState,
    ui: State<DashboardUi>,
    onAddStations: () -> Unit,
    viewModel: DashboardViewModel,
    onOpenStation: (String) -> Unit,
    addButtonWidth: MutableState<Dp>,
    pendingRemoval: MutableState<StationRowModel?>,
    revealedStationId: MutableState<String?>,
    revealedActionLayout: MutableState<SwipeRevealRules.ActionLayout?>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        ui.value.filter?.let { filter ->
            val cb = remember(viewModel) { viewModel::selectGroup }
            FilterRow(filter, cb)
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = stationListState,
            contentPadding = PaddingValues(
                start = 16.dp,
                end = listEndPadding(wide, addButtonWidth.value),
                top = 8.dp,
                bottom = 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Before the first load only the loading item shows, with no rows, status or empty
            // message.
            if (!ui.value.hasLoaded) {
                item(key = "loading") { DashboardLoadingItem() }
            } else {
                if (ui.value.savedStationsUnreadable) item(key = "unreadable") { DashboardUnreadableItem() }
                ui.value.status?.let { status ->
                    item(key = "status") { DashboardStatusItem(status) }
                }
                when (ui.value.empty) {
                    DashboardEmpty.NONE -> Unit
                    // All three empty variants share the key "empty" because the when emits at
                    // most one of them.
                    DashboardEmpty.NO_STATIONS -> item(key = "empty") { DashboardNoStationsItem(onAddStations) }
                    DashboardEmpty.NOTHING_IN_GROUP -> item(key = "empty") { DashboardNothingInGroupItem(viewModel) }
                    DashboardEmpty.NOTHING_UNGROUPED -> item(key = "empty") { DashboardNothingUngroupedItem(viewModel) }
                }
                // Read the rows once so the key and item lambdas index the same list.
                val rows = ui.value.rows
                items(
                    count = rows.size,
                    key = { index -> rows[index].stationId },
                ) { index ->
                    StationRowItem(
                        station = rows[index],
                        onOpenStation = onOpenStation,
                        viewModel = viewModel,
                        stationListState = stationListState,
                        pendingRemoval = pendingRemoval,
                        revealedStationId = revealedStationId,
                        revealedActionLayout = revealedActionLayout,
                    )
                }
            }
        }
    }
}
