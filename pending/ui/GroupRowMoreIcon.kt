package com.selvilix.snotex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selvilix.snotex.presentation.GroupRowModel

internal class GroupRowMoreIcon(
    private val group: GroupRowModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val titleLarge = MaterialTheme.typography.titleLarge
        val model = group
        Text("⋮",
            modifier = Modifier.semantics {
                // Includes the group name so screen readers can tell each row's ⋮ button apart,
                // e.g. "More actions for Work".
                contentDescription = "More actions for ${model.name}"
            },
            style = titleLarge)
    }
}
