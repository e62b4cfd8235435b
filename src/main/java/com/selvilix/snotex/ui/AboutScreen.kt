/*
 * Renders the About screen: a Scaffold with a back-button top bar and a snackbar host around a
 * scrollable column of two cards. The first card shows the app name, a version line built from the
 * build's version name and code, and body text. The second card lists link rows. Rows marked "↗"
 * pass a web address from SnoTeXWebLinks to the link opener, and rows marked "›" call the
 * navigation callbacks supplied by the caller. The opener and the Scaffold's host share one
 * remembered SnackbarHostState.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.BuildConfig
import com.selvilix.snotex.R
import com.selvilix.snotex.presentation.AboutContent
import com.selvilix.snotex.presentation.SnoTeXWebLinks

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit, onOpenDataSources: () -> Unit, onFeedback: () -> Unit) {
    // remember keeps one host state across recompositions, so the opener and SnackbarHost keep
    // pointing at the same instance.
    val snackbar = remember { SnackbarHostState() }
    val openLink = rememberLinkOpener(snackbar)
    // The Scaffold padding is applied first so content starts below the top bar. The inner 16.dp
    // comes after verticalScroll, so it scrolls with the cards.
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.about_title)) }, navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                    // The combined version line is substituted into the version_fmt string
                    // resource.
                    Text(stringResource(R.string.version_fmt, AboutContent.versionLine(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)))
                    Text(stringResource(R.string.about_body))
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column {
                    LinkRow("SnoTeX Website", "app.example", "↗", "Open SnoTeX website") { openLink(SnoTeXWebLinks.WEBSITE) }
                    HorizontalDivider()
                    LinkRow("Vendor Website", "publisher.example", "↗", "Open vendor website") { openLink(SnoTeXWebLinks.PUBLISHER_WEBSITE) }
                    HorizontalDivider()
                    // In-app rows pass the callback itself instead of wrapping it in a lambda.
                    LinkRow("Data Sources & Safety", "Snow and weather sources, limitations and safety", "›", "Open Data Sources and Safety", onOpenDataSources)
                    HorizontalDivider()
                    // Opens the Send Feedback screen.
                    LinkRow("Send Feedback", "Send a suggestion or bug report by email", "›", "Open Send Feedback", onFeedback)
                    HorizontalDivider()
                    LinkRow("Support", "app.example", "↗", "Open support") { openLink(SnoTeXWebLinks.SUPPORT) }
                    HorizontalDivider()
                    LinkRow("Privacy Policy", "app.example", "↗", "Open privacy policy") { openLink(SnoTeXWebLinks.PRIVACY_POLICY) }
                }
            }
        }
    }
}
