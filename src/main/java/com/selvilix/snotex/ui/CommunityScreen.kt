/*
 * Renders the community page as one scrolling column: a safety note, one settings section per
 * CommunityContent section with its links and optional note, a card that leads to feedback, and a
 * closing note. All text and URLs come from CommunityContent, and the screen only lays them out.
 * Link taps go through the opener returned by rememberLinkOpener, which receives this screen's own
 * snackbar host state. The screen leaves only through the back and onOpenFeedback callbacks.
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
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.CommunityContent

/** Forums and avalanche centers run by other people; every link opens in the browser. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityScreen(back: () -> Unit, onOpenFeedback: () -> Unit) {
    // remember keeps one SnackbarHostState across recompositions, so a snackbar being shown isn't
    // dropped when the screen recomposes.
    val snackbar = remember { SnackbarHostState() }
    val openLink = rememberLinkOpener(snackbar)
    Scaffold(topBar = { TopAppBar(title = { Text("Community") }, navigationIcon = { BackButton(back) }) },
        snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(CommunityContent.SAFETY_NOTE, style = MaterialTheme.typography.bodyMedium)
            CommunityContent.sections.forEach { section ->
                SettingsSection(section.title) {
                    section.links.forEachIndexed { index, link ->
                        if (index > 0) HorizontalDivider()
                        // Each row's lambda captures the link from this iteration, so a tap opens
                        // that row's own url.
                        LinkRow(link.title, link.description, "↗", "Open ${link.title} in your browser") { openLink(link.url) }
                    }
                    // The optional note is drawn after the links inside the same section, and a
                    // null note adds nothing.
                    section.note?.let {
                        Text(it, Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // This row calls onOpenFeedback directly instead of going through openLink, so no URL
            // is involved.
            Card(Modifier.fillMaxWidth()) {
                LinkRow(CommunityContent.SUGGEST_ACTION, CommunityContent.SUGGEST_PROMPT, "›", "Open Send Feedback", onOpenFeedback)
            }
            Text(CommunityContent.GOAL_NOTE, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
