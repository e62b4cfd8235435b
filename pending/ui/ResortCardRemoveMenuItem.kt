package com.selvilix.snotex.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun ResortCardRemoveMenuItem(onRemoveRequested: () -> Unit, menuOpen: MutableState<Boolean>) {
    // Closes the menu before requesting removal; the lambda is rebuilt only when onRemoveRequested
    // changes.
    val onClick = remember(onRemoveRequested) { { menuOpen.value = false; onRemoveRequested() } }
    DropdownMenuItem(text = { Text("Remove resort") }, onClick = onClick)
}
