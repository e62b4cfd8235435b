package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Tools tab: one of the [Tool]s at a time, picked in a segmented row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolsScreen(
    model: ChecklistsViewModel,
    onOpenDataSources: () -> Unit,
) {
    // Saved by name, as a plain String survives rememberSaveable.
    var toolName by rememberSaveable { mutableStateOf(Tool.CHECKLISTS.name) }
    val tool = Tool.entries.firstOrNull { it.name == toolName } ?: Tool.CHECKLISTS
    val snackbar = remember { SnackbarHostState() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Tools") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Tool.entries.forEach { option ->
                    SegmentedButton(
                        selected = option == tool,
                        onClick = { toolName = option.name },
                        shape = SegmentedButtonDefaults.itemShape(option.ordinal, Tool.entries.size),
                        label = { Text(option.label) },
                    )
                }
            }
            when (tool) {
                Tool.CHECKLISTS -> ChecklistsPane(model, snackbar, Modifier.weight(1f))
                Tool.SLOPE_ANGLE -> SlopeAnglePane(snackbar, onOpenDataSources, Modifier.weight(1f))
            }
        }
    }
}
