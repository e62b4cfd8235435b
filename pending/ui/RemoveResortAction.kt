package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.GroupResortRowModel

private class RemoveResortAction(
    private val viewModel: GroupsViewModel,
    private val groupId: String,
    private val row: GroupResortRowModel,
) : () -> Unit {
    override fun invoke() {
        // Passing false ends this resort's membership in the group.
        viewModel.setResortMember(groupId, row.resortId, false)
    }
}
