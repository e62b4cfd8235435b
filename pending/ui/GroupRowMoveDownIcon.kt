package com.selvilix.snotex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selvilix.snotex.presentation.GroupRowModel

/**
 * Mirror of the move-up icon. Only the glyph and the word "down" differ, so keep the two labels in
 * step.
 */
internal class GroupRowMoveDownIcon(
    private val group: GroupRowModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val titleLarge = MaterialTheme.typography.titleLarge
        val model = group
        Text("↓",
            modifier = Modifier.semantics {
                contentDescription = "Move ${model.name} down"
            },
            style = titleLarge)
    }
}
