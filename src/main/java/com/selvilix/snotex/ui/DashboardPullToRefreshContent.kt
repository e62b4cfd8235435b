package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.presentation.ResortRowModel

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
