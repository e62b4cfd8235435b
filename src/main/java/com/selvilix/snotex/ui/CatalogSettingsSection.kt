/*
 * Renders a settings card where the user picks a catalog scope, reads the catalog status and
 * starts a reload, followed by optional warning cards for saved data and refresh notices. Every
 * value shown comes from one ui state collected from the view model. User actions go back to the
 * view model through chooseScope and reload, and onShown is called each time the lifecycle reaches
 * ON_START. The private helper draws a notice list as an error-colored card with a heading and one
 * title and detail pair per notice.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.presentation.HealthNotice
import com.selvilix.snotex.ui.theme.warningColor

@Composable
fun CatalogSettingsSection(viewModel: SettingsCatalogViewModel) {
    // The state is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED and resumes with the latest value.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // onShown runs on every ON_START, not only the first composition, so coming back to the screen
    // from the background calls it again.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.onShown() }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Station Catalog",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
            // selectableGroup marks the rows as a single radio group for accessibility services.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
            ) {
                // One row is drawn per CatalogScope entry, in declaration order. The whole row is
                // the click target, with a minimum height of 48 dp.
                CatalogScope.entries.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = ui.scope == option,
                                onClick = { if (option != ui.scope) viewModel.chooseScope(option) },
                                role = Role.RadioButton,
                                enabled = ui.scopeLoaded,
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the radio button takes no clicks itself. The row's
                        // selectable modifier handles selection and reports the radio role.
                        RadioButton(
                            selected = ui.scope == option,
                            onClick = null,
                            enabled = ui.scopeLoaded,
                        )
                        Text(
                            option.title,
                            Modifier
                                .weight(1f)
                                .padding(start = 12.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            Text(
                "All Networks shows every network present in the available catalog. SnoTeX's " +
                    "current provider supplies SNOTEL stations only; this choice does not download " +
                    "additional networks.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The error text appears only while scopeError is non-null.
            ui.scopeError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // The Polite live region lets accessibility services announce a changed catalog title
            // without interrupting. The warning flag switches the title to the warning color.
            Text(
                ui.catalog.title,
                color = if (ui.catalog.warning) warningColor() else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Text(
                ui.catalog.detail,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The progress bar and the disabled reload button both follow isLoading, so a second
            // reload cannot be started while one is running.
            if (ui.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedButton(
                onClick = viewModel::reload,
                enabled = !ui.isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text("Reload Local Catalog")
            }
        }
    }

    // These cards are emitted after the main card and outside it, so the caller's layout decides
    // how they are arranged. Each one appears only when its list is non-empty.
    if (ui.savedData.isNotEmpty()) {
        HealthWarningSection("Saved Data", ui.savedData)
    }
    if (ui.refresh.isNotEmpty()) {
        HealthWarningSection("Refresh Status", ui.refresh)
    }
}

@Composable
private fun HealthWarningSection(title: String, notices: List<HealthNotice>) {
    // The errorContainer background is paired with onErrorContainer text throughout the card, so
    // the text keeps its contrast.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.semantics { heading() },
            )
            // Notices are drawn in list order, each as a title above its detail with 4 dp between
            // them.
            notices.forEach { notice ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        notice.title,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        notice.detail,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
