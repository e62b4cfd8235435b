package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.GroupRowModel

private fun MoveGroupAction(viewModel: GroupsViewModel, group: GroupRowModel): (Boolean) -> Unit {
    // Forwards the direction flag unchanged along with the group's id.
    return { up -> viewModel.moveGroup(group.id, up) }
}
