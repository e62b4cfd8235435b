package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvilix.snotex.domain.DashboardFilter

/**
 * Empty-list item saying every station is in a group. Its action switches the dashboard back to
 * DashboardFilter.All.
 */
private class EverythingGroupedItem(private val viewModel: DashboardViewModel) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        FilteredEmptyState(
            title = "Every station is in a group",
            detail = "Stations that are in no group are listed under Ungrouped. Switch to All to see them all.",
            onShowAll = { viewModel.select(DashboardFilter.All) },
        )
    }
}
