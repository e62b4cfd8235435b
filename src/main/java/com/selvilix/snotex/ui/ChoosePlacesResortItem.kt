/*
 * Shows the resort row at index, and a tap toggles that resort's membership in the group.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvilix.snotex.presentation.ResortChecklistRow

@Composable
internal fun LazyItemScope.ChoosePlacesResortItem(
    index: Int,
    items: List<ResortChecklistRow>,
    viewModel: GroupsViewModel,
    groupId: String,
) {
    // Throws if index lies outside items.
    val row = items[index]
    ResortChecklistRowView(row) {
        // Negating isMember makes each tap a toggle.
        viewModel.setResortMember(groupId, row.resortId, !row.isMember)
    }
}
