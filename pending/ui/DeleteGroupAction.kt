package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.GroupRowModel

private fun DeleteGroupAction(group: GroupRowModel, deleteTarget: MutableState<String>): () -> Unit {
    // Only records which group to delete; nothing is deleted here.
    return { deleteTarget.value = group.id }
}
