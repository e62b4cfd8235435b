/*
 * Pairs the dashboard filter options on offer with the currently selected filter.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.domain.FilterOption

data class DashboardFilterUi(
    val options: List<FilterOption>,
    val selected: DashboardFilter,
)
