package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The empty-list hint; its action opens the new-group name dialog. */
@Composable
private fun NoGroupsItem(
    nameText: MutableState<String>,
    nameProblem: MutableState<String>,
    nameTarget: MutableState<String>,
) {
    // Uses the same empty id and name as the new-group button, so both open a creation dialog.
    val onAdd: () -> Unit = remember(nameText, nameProblem, nameTarget) {
        { openNameDialog(nameText, nameProblem, nameTarget, "", "") }
    }
    NoGroupsYet(onAdd)
}
