package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GroupResortCardMenuContent(
    private val onRemove: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // menuOpen is cleared before onRemove runs, so the dropdown is already closed whatever the
        // callback does.
        DropdownMenuItem(
            `ComposableSingletons$GroupsScreensKt`.`lambda-27`,
            onClick = {
                menuOpen.value = false
                onRemove()
            },
        )
    }
}
