package com.selvilix.snotex.domain

/** Which saved places the dashboard shows. A [Group] is named by its id. */
sealed interface DashboardFilter {
    data object All : DashboardFilter
    data object Ungrouped : DashboardFilter
    /**
     * Holds only the id, so it can outlive its group. effective maps that case to All.
     */
    data class Group(val id: String) : DashboardFilter
}
