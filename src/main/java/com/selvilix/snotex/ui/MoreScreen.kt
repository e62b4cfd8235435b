package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.MoreDestination

/** The root of the More tab: one row per [MoreDestination], in declaration order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(onSelect: (MoreDestination) -> Unit) {
    Scaffold(topBar = { TopAppBar(title = { Text("More") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column {
                    MoreDestination.entries.forEachIndexed { index, destination ->
                        if (index > 0) HorizontalDivider()
                        LinkRow(destination.title, destination.detail, "›", "Open ${destination.title}") { onSelect(destination) }
                    }
                }
            }
        }
    }
}
