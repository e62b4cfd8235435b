/*
 * Builds the settings screen as a scaffold with a top bar, back button and snackbar host, and
 * hands the body to SettingsScreenContent along with the view models, collected state and
 * navigation callbacks. One remembered SnackbarHostState serves both the checklist message effect
 * and the link opener. SettingsSection and SectionHeading wrap each group of rows in a card with
 * an accessible heading.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Settings screen. Collects appearance and checklist state and shows checklist messages
 * in a snackbar, dismissing each one after it has been shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    appearance: AppearanceViewModel,
    checklists: ChecklistsViewModel,
    catalog: SettingsCatalogViewModel,
    onBack: () -> Unit,
    onOpenDataSources: () -> Unit,
    onOpenStarterPackages: () -> Unit,
    onFeedback: () -> Unit,
    onOpenDiagnostics: (() -> Unit)? = null,
) {
    // These flows are collected only while the lifecycle is at least STARTED. The State holders,
    // not their values, are passed down, so SettingsScreenContent does the reading.
    val selection = appearance.selection.collectAsStateWithLifecycle()
    val message = appearance.message.collectAsStateWithLifecycle()
    val checklistUi = checklists.ui.collectAsStateWithLifecycle()
    // remember keeps one host across recompositions; a fresh one would lose the snackbar being
    // shown.
    val snackbar = remember { SnackbarHostState() }
    val openLink = rememberLinkOpener(snackbar)

    // Keyed on the message text. A new message cancels the running effect, which also removes its
    // snackbar, and a null message shows nothing.
    LaunchedEffect(checklistUi.value.message) {
        checklistUi.value.message?.let {
            snackbar.showSnackbar(it)
            // This runs only after the snackbar is gone. Resetting the message lets an identical
            // later message change the key again and be shown.
            checklists.dismissMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbar) },
    ) { padding ->
        SettingsScreenContent(
            padding = padding,
            catalog = catalog,
            onOpenDiagnostics = onOpenDiagnostics,
            appearance = appearance,
            selection = selection,
            appearanceMessage = message,
            onFeedback = onFeedback,
            openLink = openLink,
            onOpenStarterPackages = onOpenStarterPackages,
            checklists = checklists,
            checklistUi = checklistUi,
            onOpenDataSources = onOpenDataSources,
        )
    }
}

/** A full-width card with a section heading followed by its settings rows. */
@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column {
            SectionHeading(title)
            content()
        }
    }
}

@Composable
internal fun SectionHeading(title: String) {
    // There is no bottom padding, so the section's rows start right under the title. The heading
    // semantics let accessibility services jump between sections.
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
            .semantics { heading() },
    )
}
