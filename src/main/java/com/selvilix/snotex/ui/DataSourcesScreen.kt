/*
 * Draws the Data Sources & Safety page as one scrolling column. It has one settings section per
 * DataSourcesContent section, each paragraph set as body text, followed by a card whose content
 * comes from DataSourcesCardContent. Links open through the opener from rememberLinkOpener, which
 * is tied to this screen's snackbar host, so any snackbar it shows appears in this Scaffold. The
 * page keeps no state of its own beyond the snackbar host and the scroll position.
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
import com.selvilix.snotex.presentation.DataSourcesContent

/** Data Sources & Safety: the sections of [DataSourcesContent] in order, then the Learn-more links. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataSourcesScreen(back: () -> Unit) {
    // remember keeps one SnackbarHostState across recompositions, so a snackbar already showing
    // survives a redraw.
    val snackbar = remember { SnackbarHostState() }
    val openLink = rememberLinkOpener(snackbar)
    Scaffold(topBar = { TopAppBar(title = { Text("Data Sources & Safety") }, navigationIcon = { BackButton(back) }) },
        snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            DataSourcesContent.sections.forEach { section ->
                SettingsSection(section.title) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Paragraphs sit 8 dp apart inside a column padded 16 dp within the
                        // section.
                        section.paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
            // with makes the DataSourcesCardContent instance the receiver, so Content() is called
            // on it. It uses the same openLink the page created, which sends link snackbars to
            // this screen.
            Card(Modifier.fillMaxWidth()) { with(DataSourcesCardContent(openLink)) { Content() } }
        }
    }
}
