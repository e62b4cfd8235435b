package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.StationRowModel

/**
 * Removes this row's station from the given group only.
 */
private class RemoveStationAction(
    private val viewModel: GroupsViewModel,
    private val groupId: String,
    private val row: StationRowModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeFromGroup(groupId, row.stationId)
    }
}
