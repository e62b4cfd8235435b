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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.InstructionsContent

/** The built-in help, readable offline: its sections and topics, then the way to Data Sources. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InstructionsScreen(back: () -> Unit, onOpenDataSources: () -> Unit) {
    Scaffold(topBar = { TopAppBar(title = { Text("Instructions") }, navigationIcon = { BackButton(back) }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(InstructionsContent.INTRO, style = MaterialTheme.typography.bodyMedium)
            InstructionsContent.sections.forEach { section ->
                SettingsSection(section.title) {
                    section.topics.forEach { topic ->
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(topic.title, style = MaterialTheme.typography.titleSmall)
                            Text(topic.body, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                LinkRow("Data Sources & Safety", "Sources, limitations and freshness of snow and weather data", "›", "Open Data Sources and Safety", onOpenDataSources)
            }
        }
    }
}
