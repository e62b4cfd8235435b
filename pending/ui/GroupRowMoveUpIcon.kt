package com.selvilix.snotex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selvilix.snotex.presentation.GroupRowModel

/** Content description describes the semantic target (group name), not just ↑. */
internal class GroupRowMoveUpIcon(
    private val group: GroupRowModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val titleLarge = MaterialTheme.typography.titleLarge
        val model = group
        Text("↑",
            modifier = Modifier.semantics {
                // Naming the group gives each row's arrow a distinct spoken label, e.g. "Move Work
                // up", rather than many identical "up" arrows.
                contentDescription = "Move ${model.name} up"
            },
            style = titleLarge)
    }
}
