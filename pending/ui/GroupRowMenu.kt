package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows rename, choose and delete items in that order. Each click clears menuOpen before its
 * callback, so the menu stays shut even if the callback opens something or removes the row.
 */
internal class GroupRowMenu(
    private val onRename: () -> Unit,
    private val onChoose: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = `ComposableSingletons$GroupsScreensKt`.`lambda-12`,
            onClick = {
                menuOpen.value = false
                onRename()
            },
        )
        DropdownMenuItem(
            text = `ComposableSingletons$GroupsScreensKt`.`lambda-13`,
            onClick = {
                menuOpen.value = false
                onChoose()
            },
        )
        DropdownMenuItem(
            text = `ComposableSingletons$GroupsScreensKt`.`lambda-14`,
            onClick = {
                menuOpen.value = false
                onDelete()
            },
        )
    }
}
