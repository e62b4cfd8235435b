package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item body for one badge. The item scope goes unused.
 */
private class StatusBadgeItem(private val status: StatusBadgeUi) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        StatusBadge(status)
    }
}
