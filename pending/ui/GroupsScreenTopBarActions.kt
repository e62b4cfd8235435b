package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.GroupRowModel

internal class GroupsScreenTopBarActions(
    private val groups: List<GroupRowModel>,
    private val editing: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Stays visible while editing even with no groups, so removing the last group still leaves
        // Done to leave edit mode.
        if (groups.isNotEmpty() || editing.value) {
            TextButton(onClick = {
                editing.value = !editing.value
            }) {
                // The label names what the next tap does.
                Text(if (editing.value) "Done" else "Edit")
            }
        }
    }
}
