package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.GroupRowModel

private fun OpenGroupAction(onOpenGroup: (String) -> Unit, group: GroupRowModel): () -> Unit {
    // Captures only the group's id and passes it when the row is opened.
    return { onOpenGroup(group.id) }
}
