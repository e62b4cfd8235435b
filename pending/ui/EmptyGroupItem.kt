package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvilix.snotex.domain.DashboardFilter

/**
 * Empty-list item for a group with no stations. Its action switches the dashboard back to
 * DashboardFilter.All.
 */
private class EmptyGroupItem(private val viewModel: DashboardViewModel) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        FilteredEmptyState(
            title = "Nothing in this group yet",
            detail = "Choose stations for it from Groups, or switch to All.",
            onShowAll = { viewModel.select(DashboardFilter.All) },
        )
    }
}
