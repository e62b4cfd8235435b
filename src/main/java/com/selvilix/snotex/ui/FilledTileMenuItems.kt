/*
 * Adds two rows, Replace and Clear, to a dropdown menu that the caller builds and opens. The
 * caller owns menuOpen and both callbacks; this code only ever sets menuOpen to false.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dropdown entries for a filled tile; each closes the menu before running its action.
@Composable
internal fun ColumnScope.FilledTileMenuItems(
    onReplace: () -> Unit,
    canEdit: Boolean,
    onClear: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // Both rows share canEdit, so when it is false neither row can be clicked and menuOpen keeps
    // its current value.
    DropdownMenuItem(
        text = { Text("Replace") },
        onClick = {
            menuOpen.value = false
            onReplace()
        },
        enabled = canEdit,
    )
    DropdownMenuItem(
        text = { Text("Clear") },
        onClick = {
            menuOpen.value = false
            onClear()
        },
        enabled = canEdit,
    )
}
