package com.selvilix.snotex.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.GroupRowModel

@Suppress("TopLevelPropertyNaming")
internal val lambda_1 = ComposableSingletonsGroupsScreensKt.lambda_1

/** The groups screen's top app bar, with its actions built from [groups] and [editing]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupsScreenAppBar(
    groups: List<GroupRowModel>,
    editing: MutableState<Boolean>,
) {
    // The title is always the shared lambda_1 content, while the actions are rebuilt from groups
    // and editing on each call.
    TopAppBar(title = lambda_1, actions = GroupsScreenActions(groups, editing))
}
