package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.GroupRowModel

/**
 * Prefills the name dialog with this group's id and current name, so it edits this group.
 */
private fun EditGroupAction(
    group: GroupRowModel,
    nameText: MutableState<String>,
    nameProblem: MutableState<String>,
    nameTarget: MutableState<String>,
): () -> Unit = {
    openNameDialog(
        nameText, nameProblem, nameTarget,
        group.id, group.name,
    )
}
