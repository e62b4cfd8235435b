package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class EmptyStateItem(private val onAddStations: () -> Unit) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            // fillParentMaxSize needs the LazyItemScope receiver, so the empty state fills the
            // list's viewport.
            EmptyState(onAddStations, modifier = Modifier.fillParentMaxSize())
        }
    }
}
