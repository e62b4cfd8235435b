package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.ResortInfo

/** The bundled resort catalog: search, state chips, and Add / Remove on each row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddResortScreen(
    model: AddResortViewModel,
    back: () -> Unit,
) {
    val uiState = model.ui.collectAsStateWithLifecycle()
    val ui = uiState.value
    val snackbar = remember { SnackbarHostState() }

    // The target group is gone, so leave the screen.
    LaunchedEffect(ui.groupGone) { if (ui.groupGone) back() }
    LaunchedEffect(ui.message) {
        ui.message?.let {
            snackbar.showSnackbar(it)
            model.dismissMessage()
        }
    }
    ui.pendingRemoval?.let { pending ->
        RemovePlaceDialog(pending, model::cancelRemoval, model::confirmRemoval)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ui.groupName?.let { "Add to $it" } ?: "Add a Resort") },
                navigationIcon = { BackButton(back) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = model.queryText,
                onValueChange = model::onQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Search resorts") },
                singleLine = true,
            )
            if (ui.states.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item(key = "all") {
                        FilterChip(
                            selected = ui.stateFilter == null,
                            onClick = { model.onStateFilter(null) },
                            label = { Text("All states") },
                        )
                    }
                    items(ui.states, key = { it }) { item -> StateFilterChip(item, model, uiState) }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                if (ui.resorts.isEmpty()) {
                    item(key = "none") {
                        Text("No resorts match your search.", modifier = Modifier.padding(16.dp))
                    }
                }
                items(ui.resorts, key = { it.id }) { item -> ResortRow(item, uiState, model) }
            }
        }
    }
}

@Composable
private fun StateFilterChip(
    item: String,
    viewModel: AddResortViewModel,
    uiState: State<AddResortUi>,
) {
    // A chip counts as selected only when its label equals the current state filter exactly.
    val selected = uiState.value.stateFilter == item
    // Keys include the item, so each chip gets its own click handler, rebuilt when the view
    // model or state holder changes.
    val onClick = 
    remember(
        viewModel,
        uiState,
        item,
        {
            {
                viewModel.onStateFilter(if (uiState.value.stateFilter == item) null else item)
            }
        }
    )
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(item)
        }
    )
}

@Composable
private fun ResortRow(
    item: Resort,
    uiState: State<AddResortUi>,
    viewModel: AddResortViewModel,
) {
    // In group mode membership is checked against the group, otherwise against the saved resorts
    val isAdded =
        (if (uiState.value.forGroup) {
            uiState.value.inGroupIds
        } else {
            uiState.value.savedIds
        }).contains(item.id)
    ListItem(
        headlineContent = {
            Text(item.name)
        },
        supportingContent = {
            Text(ResortInfo.locationText(item))
        },
        trailingContent = {
            if (isAdded) {
                // Rows already saved or in the group show a status label instead of an add
                // button.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (uiState.value.forGroup) {
                            "In group"
                        } else {
                            "Added"
                        },
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Removal is offered only outside group mode, so group members show the
                    // label alone.
                    if (!(uiState.value.forGroup)) {
                        // Keyed on view model and item only, so state changes reuse the same
                        // handler.
                        val onClick = 
                        remember(
                            viewModel,
                            item,
                            {
                                { viewModel.requestRemoval(item) }
                            }
                        )
                        // Disabled while an add or a remove is already running.
                        TextButton(
                            onClick = onClick,
                            enabled = !(uiState.value.isRemoving || uiState.value.isAdding),
                            content = { Text("Remove") }
                        )
                    }
                }
            } else {
                // Rows not yet saved or in the group get an add button.
                val onClick = 
                remember(
                    viewModel,
                    item,
                    {
                        { viewModel.add(item) }
                    }
                )
                // Adding stays disabled while data is unreadable, groups are unavailable, the
                // group is gone, or an add or remove is running.
                FilledTonalButton(
                    onClick = onClick,
                    enabled = !(uiState.value.unreadable || uiState.value.groupsUnavailable || uiState.value.groupGone || uiState.value.isAdding || uiState.value.isRemoving),
                    content = { Text("Add") }
                )
            }
        }
    )
}
