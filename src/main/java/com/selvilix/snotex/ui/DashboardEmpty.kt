package com.selvilix.snotex.ui

/**
 * The dedicated empty states of the dashboard.
 */
enum class DashboardEmpty { NONE, NO_STATIONS, NOTHING_IN_GROUP, NOTHING_UNGROUPED }
