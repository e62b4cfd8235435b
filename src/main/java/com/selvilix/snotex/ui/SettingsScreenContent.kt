/*
 * Builds the settings screen as one scrolling column of sections. Appearance, catalog and
 * checklist sections get their view models or `State` values from the caller. The link rows
 * forward taps to callbacks that the caller supplies. The screen keeps no state of its own except
 * scroll position. The Diagnostics section appears only when its callback is non-null, and the
 * checklist section shows a placeholder until its state has loaded.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvilix.snotex.domain.Appearance

@Composable
internal fun SettingsScreenContent(
    padding: PaddingValues,
    catalog: SettingsCatalogViewModel,
    onOpenDiagnostics: (() -> Unit)?, // null hides the Diagnostics section
    appearance: AppearanceViewModel,
    selection: State<Appearance?>,
    appearanceMessage: State<String?>,
    onFeedback: () -> Unit,
    openLink: (String) -> Unit,
    onOpenStarterPackages: () -> Unit,
    checklists: ChecklistsViewModel,
    checklistUi: State<ChecklistsUi>,
    onOpenDataSources: () -> Unit,
) {
    // Modifier order matters here. The outer padding applies the caller's insets before
    // `fillMaxSize`. Scrolling comes next, and the inner 16dp padding is applied inside the
    // scrolled area, so that margin scrolls along with the content.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsSection("Appearance") {
            // AppearanceSettings reads .value during composition, so it recomposes whenever the
            // selection or message changes.
            AppearanceSettings(appearance, selection, appearanceMessage)
        }

        // The whole catalog view model is handed over, so this section reads and updates catalog
        // state on its own.
        CatalogSettingsSection(catalog)

        SettingsSection("Contact Us") {
            SupportLinks(onFeedback, openLink)
        }

        SettingsSection("Discovery") {
            LinkRow(
                title = "Starter Packages",
                body = "Starter Packages are ready-made sets of SNOTEL stations for different snow regions. Choose one or more and tap Add to put their stations on your Dashboard. Places you already have are not changed.",
                indicator = "›",
                accessibilityLabel = "Open Starter Packages",
                onClick = onOpenStarterPackages,
            )
        }

        Column {
            SectionHeading("Checklists")
            // Reading `.value` during composition makes this column recompose whenever
            // `ChecklistsUi` changes.
            val checklistState = checklistUi.value
            // Until `hasLoaded` is true, a loading line stands in for the picker. This keeps
            // `AutoResetSetting` from rendering a `resetInterval` that has not been loaded yet.
            if (!checklistState.hasLoaded) {
                Text(
                    text = "Loading checklist reset…",
                    modifier = Modifier.padding(16.dp),
                )
            } else {
                AutoResetSetting(
                    current = checklistState.resetInterval,
                    onChoose = checklists::setResetInterval,
                )
            }
        }

        // When the caller passes null, the section is left out. The smart cast then lets
        // `onOpenDiagnostics` be passed as a non-null `onClick`.
        if (onOpenDiagnostics != null) {
            SettingsSection("Diagnostics") {
                LinkRow(
                    title = "Open Diagnostics",
                    body = "View recent local diagnostics, share them, or clear the on-device log. Nothing leaves this phone unless you copy or share it.",
                    indicator = "›",
                    accessibilityLabel = "Open Diagnostics",
                    onClick = onOpenDiagnostics,
                )
            }
        }

        SettingsSection("Safety & Privacy") {
            LinkRow(
                title = "Data Sources & Safety",
                body = "Sources, limitations and freshness of snow and weather data",
                indicator = "›",
                accessibilityLabel = "Open Data Sources and Safety",
                onClick = onOpenDataSources,
            )
            HorizontalDivider()
            // The click lambda is remembered and keyed on `openLink`. `LinkRow` gets the same
            // instance across recompositions until `openLink` itself changes.
            val openPrivacyPolicy = remember(openLink) { { openLink(PRIVACY_POLICY_URL) } }
            LinkRow(
                title = "Privacy Policy",
                body = "Opens app.example in your browser",
                indicator = "↗",
                accessibilityLabel = "Open privacy policy",
                onClick = openPrivacyPolicy,
            )
        }
    }
}

// Privacy policy page opened from the Safety & Privacy section.
private const val PRIVACY_POLICY_URL = "https://app.example/privacy.html"
