/*
 * Text button that calls onDone, with a label that follows the current state.
 */
package com.selvilix.snotex.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selvilix.snotex.presentation.StarterPackagesContent

@Composable
fun LeaveButton(
    uiState: State<StarterPackagesUi>,
    fromSettings: Boolean,
    onDone: () -> Unit,
) {
    TextButton(onClick = onDone) {
        // Once an outcome exists the label reads Done. Before that, the wording depends on whether
        // the screen came from settings.
        Text(
            if (uiState.value.outcome != null) {
                "Done"
            } else {
                StarterPackagesContent.leaveLabel(fromSettings)
            }
        )
    }
}
