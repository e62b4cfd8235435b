package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.StationRowModel

/**
 * Unlike RevealStationChange, this clears the reveal whatever row it points at.
 */
private class ClearRevealAndRemoveAction(
    private val viewModel: GroupsViewModel,
    private val groupId: String,
    private val row: StationRowModel,
    private val revealedStationId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The reveal is cleared first, so it never keeps pointing at a removed station.
        revealedStationId.value = null
        viewModel.removeFromGroup(groupId, row.stationId)
    }
}
