package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState

/**
 * Saves the typed name (a new group if [creating], else a rename), then closes the dialog, or shows
 * the problem.
 */
internal suspend fun saveGroupName(
    creating: Boolean,
    model: GroupsViewModel,
    target: String,
    nameText: MutableState<String>,
    saving: MutableState<Boolean>,
    nameTarget: MutableState<String?>,
    nameProblem: MutableState<String?>,
) {
    val problem: String? = if (creating) model.createGroup(nameText.value) else model.renameGroup(target, nameText.value)
    // Reset before branching so saving ends on both success and failure.
    saving.value = false
    // A null problem means success and clearing the target closes the box. Otherwise the message
    // shows and the typed text stays.
    if (problem == null) nameTarget.value = null else nameProblem.value = problem
}
