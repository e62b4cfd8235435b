/*
 * Holds the dashboard screen state; its defaults describe a screen not yet loaded, with no rows,
 * filter, status or message and no refresh running.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.StationRowModel

data class DashboardUi(
    val hasLoaded: Boolean = false,
    val rows: List<StationRowModel> = emptyList(),
    val filter: DashboardFilterUi? = null,
    val empty: DashboardEmpty = DashboardEmpty.NONE,
    val status: StatusBadgeUi? = null,
    val isRefreshing: Boolean = false,
    val savedStationsUnreadable: Boolean = false,
    val message: String? = null,
)
