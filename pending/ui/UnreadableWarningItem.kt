package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The unreadable-groups warning; confirming it sets [confirmFresh]. */
@Composable
private fun UnreadableWarningItem(confirmFresh: MutableState<Boolean>) {
    // Remembered per confirmFresh, so the warning keeps the same callback across recompositions.
    val onConfirm: () -> Unit = remember(confirmFresh) {
        { confirmFresh.value = true }
    }
    UnreadableGroupsWarning(onConfirm)
}
