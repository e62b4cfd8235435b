package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState

/// Enregistre le nom saisi (création si `creating`, renommage sinon) puis referme la boîte, ou affiche le problème.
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
