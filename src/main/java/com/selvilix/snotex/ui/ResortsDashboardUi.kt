/*
 * Immutable state for the resorts dashboard screen; the defaults describe a dashboard that has not
 * loaded, with no rows, filter or message.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ResortRowModel

data class ResortsDashboardUi(
    val hasLoaded: Boolean = false,
    val rows: List<ResortRowModel> = emptyList(),
    val filter: DashboardFilterUi? = null,
    val empty: ResortsDashboardEmpty = ResortsDashboardEmpty.NONE,
    val unreadable: Boolean = false,
    val isRefreshing: Boolean = false,
    val message: String? = null,
)
