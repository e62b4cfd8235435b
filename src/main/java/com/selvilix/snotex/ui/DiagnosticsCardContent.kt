/*
 * Renders the diagnostics logging card from the DiagnosticsUi snapshot held in the given State.
 * The whole row is one toggleable control that passes each flip to viewModel.setEnabled, while the
 * Switch only mirrors the value. Toggling stays disabled until the setting has loaded and while a
 * save is running. Under the row a privacy note always appears, followed by optional notices.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.selvilix.snotex.presentation.DiagnosticsContent

@Composable
internal fun DiagnosticsCardContent(viewModel: DiagnosticsViewModel, state: State<DiagnosticsUi>) {
    // Reading state.value here makes the card recompose whenever the state changes.
    val ui = state.value
    val enabled = ui.enabled
    // For example, loaded=true and saving=true gives false, so the row and switch are greyed out
    // and taps are ignored until the save finishes.
    val toggleEnabled = ui.loaded && !ui.saving
    Column(Modifier.padding(bottom = 8.dp)) {
        Heading("Logging")
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = enabled,
                    enabled = toggleEnabled,
                    role = Role.Switch,
                    onValueChange = viewModel::setEnabled
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Weight 1f gives the texts the leftover width, which keeps the Switch at the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text("Enable diagnostics logging", style = MaterialTheme.typography.bodyLarge)
                // Before loading, null is passed so the status line does not report ui.enabled
                // while it is still unknown.
                Text(
                    DiagnosticsContent.loggingState(if (ui.loaded) ui.enabled else null),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Display only; clicks are handled by the row's toggleable.
            Switch(checked = enabled, onCheckedChange = null, enabled = toggleEnabled)
        }
        Text(
            "Diagnostics stays on this phone. It records when something happened and what kind " +
                "of error it was, not which stations, groups or checklists you have. SnoTeX " +
                "sends nothing anywhere: the log leaves this phone only if you copy it or share " +
                "it yourself.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Shown only when the saved setting failed to read; the row still reflects ui.enabled.
        if (ui.settingUnreadable) {
            Notice(
                "The saved diagnostics setting couldn't be read, so logging is off. Turning it " +
                    "on again replaces it; the old file is kept."
            )
        }
        // A null message adds nothing, and a present one appears last.
        ui.message?.let { Notice(it) }
    }
}
