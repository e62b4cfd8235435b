/*
 * Shows the saved-place row at index, and a tap toggles that place's membership in the group.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvilix.snotex.presentation.ChecklistRow

@Composable
internal fun LazyItemScope.ChoosePlacesItem(
    index: Int,
    items: List<ChecklistRow>,
    viewModel: GroupsViewModel,
    groupId: String,
) {
    val row = items[index]
    // Sending the opposite of isMember makes each tap flip the current state.
    ChecklistRowView(row) { viewModel.setMember(groupId, row.stationId, !row.isMember) }
}
