/*
 * Shows a dark-mode picker whose checked option comes only from `selection`, while taps go to
 * `model.choose`, so the UI changes only once the owner of that state updates it. A null selection
 * means the value has not loaded yet. In that case every option is disabled and a loading caption
 * is shown. The font scale chooses the layout: a vertical radio list or a segmented row. Under
 * either one come a caption for the current value and, if present, an error from
 * `appearanceMessage`.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.domain.Appearance

/**
 * Both State values are read during composition, so a change to either one recomposes this block;
 * the model is only called here, never read.
 */
@Composable
internal fun AppearanceSettings(
    model: AppearanceViewModel,
    selection: State<Appearance?>,
    appearanceMessage: State<String?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Dark mode", style = MaterialTheme.typography.bodyLarge)
        // At fontScale 1.3 the segmented row is used; at 1.5 or 2.0 each option instead gets its
        // own full-width row at least 48dp tall.
        if (LocalDensity.current.fontScale >= 1.5f) {
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.Top,
            ) {
                // Both layouts list options in `Appearance.entries` declaration order, so
                // reordering the enum reorders the UI.
                Appearance.entries.forEach { choice ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = selection.value == choice,
                                enabled = selection.value != null,
                                role = Role.RadioButton,
                                onClick = { model.choose(choice) },
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Null `onClick`: the Row's `selectable` owns the click,
                        // one tap target rather than two.
                        RadioButton(
                            selected = selection.value == choice,
                            onClick = null,
                            enabled = selection.value != null,
                        )
                        Text(
                            choice.title,
                            modifier = Modifier.padding(start = 12.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        } else {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // `itemShape(index, size)` rounds only the outer corners of the first and last
                // segments; passing `entries.size` keeps those corners right if options are added.
                Appearance.entries.forEachIndexed { index, choice ->
                    SegmentedButton(
                        selected = selection.value == choice,
                        onClick = { model.choose(choice) },
                        shape = SegmentedButtonDefaults.itemShape(index, Appearance.entries.size),
                        enabled = selection.value != null,
                        label = { Text(choice.title) },
                    )
                }
            }
        }
        // The `when` covers null and every enum value with no `else`, so adding an Appearance
        // value stops compilation until a caption is written here.
        val message = when (selection.value) {
            null -> "Loading appearance…"
            Appearance.SYSTEM -> "Follows your device's appearance."
            Appearance.ON -> "Dark appearance is on for SnoTeX."
            Appearance.OFF -> "Light appearance is on for SnoTeX."
        }
        Text(
            message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Independent of `selection`, so an error can appear under any caption, including the
        // loading one.
        appearanceMessage.value?.let { error ->
            Text(
                error,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
