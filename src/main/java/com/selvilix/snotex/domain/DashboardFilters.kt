package com.selvilix.snotex.domain

object DashboardFilters {
    /** All first, Ungrouped second, then the groups in their data order. */
    fun options(data: GroupsData): List<FilterOption> = listOf(
        FilterOption(DashboardFilter.All, "All"),
        FilterOption(DashboardFilter.Ungrouped, "Ungrouped"),
    ) + data.groups.map { FilterOption(DashboardFilter.Group(it.id), it.name) }

    /**
     * Shorthand for station cards, so it always matches as PlaceType.STATION.
     */
    fun matches(filter: DashboardFilter, data: GroupsData, stationId: String): Boolean =
        matches(filter, data, PlaceType.STATION, stationId)

    /** Whether a card matches the selected chip, by its stable place identity. */
    fun matches(filter: DashboardFilter, data: GroupsData, type: PlaceType, placeId: String): Boolean = when (filter) {
        DashboardFilter.All -> true
        // Membership is keyed by type and id together, so a station and a resort with the same id
        // are judged separately.
        DashboardFilter.Ungrouped -> data.isUngrouped(type, placeId)
        is DashboardFilter.Group -> data.isMember(filter.id, type, placeId)
    }

    /** A filter pointing at a group that no longer exists reads as All. */
    fun effective(selected: DashboardFilter, data: GroupsData): DashboardFilter =
        if (selected is DashboardFilter.Group && data.group(selected.id) == null) {
            // A deleted group falls back to All rather than leaving the dashboard empty.
            DashboardFilter.All
        } else {
            selected
        }
}
