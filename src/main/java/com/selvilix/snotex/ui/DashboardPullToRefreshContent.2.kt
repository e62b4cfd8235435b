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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.presentation.SwipeRevealRules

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
