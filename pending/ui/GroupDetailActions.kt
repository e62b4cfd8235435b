package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only callable inside a lazy list item. Every button hands the same groupId back, so the caller
 * decides what each action does for that group.
 */
@Composable
private fun LazyItemScope.GroupDetailActions(
    groupId: String,
    onAddStation: (String) -> Unit,
    onAddResort: (String) -> Unit,
    onChoosePlaces: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilledTonalButton(
            onClick = { onAddStation(groupId) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Add station", style = MaterialTheme.typography.labelLarge)
        }
        FilledTonalButton(
            onClick = { onAddResort(groupId) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Add resort", style = MaterialTheme.typography.labelLarge)
        }
        // The outlined style sets choosing places apart from the two filled add buttons above.
        OutlinedButton(
            onClick = { onChoosePlaces(groupId) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Choose places", style = MaterialTheme.typography.labelLarge)
        }
    }
}
