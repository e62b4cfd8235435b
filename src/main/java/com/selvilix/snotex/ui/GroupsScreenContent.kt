/*
 * Builds the groups list as one lazy column holding one of three things: only a loading item, an
 * unreadable warning or empty-state item, or group rows followed by a hint. The row callbacks only
 * write the caller's shared states. Rename fills nameText, clears nameProblem and sets nameTarget.
 * Delete sets deleteTarget, and moving calls the view model directly.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selvilix.snotex.presentation.GroupRowModel

/**
 * The screen's scrolling content: a state card (loading, unreadable or empty) or the group cards,
 * followed by the hint. The end padding depends on the width of the "New group" button.
 */
@Composable
internal fun GroupsScreenContent(
    padding: PaddingValues,
    wide: Boolean,
    ui: State<GroupsUi>,
    confirmFresh: MutableState<Boolean>,
    groups: List<GroupRowModel>,
    nameText: MutableState<String>,
    nameProblem: MutableState<String?>,
    nameTarget: MutableState<String?>,
    editing: MutableState<Boolean>,
    onOpenGroup: (String) -> Unit,
    onChoosePlaces: (String) -> Unit,
    deleteTarget: MutableState<String?>,
    viewModel: GroupsViewModel,
    newGroupButtonWidth: MutableState<Dp>,
) {
    // Reading newGroupButtonWidth.value during composition recomposes the list whenever the
    // measured button width changes.
    val listEnd: Dp = listEndPadding(wide, newGroupButtonWidth.value)
    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = listEnd, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
    ) {
        // The early return ends the builder, so no rows or hint appear before loading finishes.
        if (!ui.value.hasLoaded) {
            item(key = "loading") { GroupsLoadingState() }
            return@LazyColumn
        }
        // The unreadable warning outranks the empty state, and any groups still follow it.
        if (ui.value.groupsUnreadable) {
            item(key = "unreadable") { UnreadableWarningItem(confirmFresh) }
        } else if (groups.isEmpty()) {
            item(key = "empty") { NoGroupsItem(nameText, nameProblem, nameTarget) }
        }
        // Keying by id keeps each row's state across reorders. Ids must be unique and must not
        // clash with the fixed item keys.
        items(items = groups, key = { it.id }) { group ->
            GroupRow(
                group = group,
                editing = editing.value,
                onOpen = { onOpenGroup(group.id) },
                onChoosePlaces = { onChoosePlaces(group.id) },
                onRename = { nameText.value = group.name; nameProblem.value = null; nameTarget.value = group.id },
                onDelete = { deleteTarget.value = group.id },
                onMove = { up -> viewModel.moveGroup(group.id, up) },
            )
        }
        // The hint shows only under at least one row.
        if (groups.isNotEmpty()) {
            item(key = "hint") { GroupsHint() }
        }
    }
}
