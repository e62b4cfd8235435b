package com.selvilix.snotex.ui

/**
 * The dashboard's two list modes.
 */
enum class DashboardList(val label: String) {
    /**
     * Declaration order sets each mode's ordinal and its place in entries.
     */
    STATIONS("Stations"),
    RESORTS("Resorts"),
}
