/*
 * Draws the screen for finding stations in a catalog and adding them either to the saved list or
 * to a named group. AddStationScreen collects viewModel.ui as lifecycle-aware state, starts the
 * catalog load once, and reacts to one-shot fields such as groupGone, message and pendingRemoval.
 * It then branches on ui.load to show a spinner, failure content or StationList. StationList
 * builds the state filter chips and a lazy list whose rows pass through StationItem, which derives
 * the added, removable and enabled flags from AddStationUi and hands them to the stateless
 * StationResultRow.
 */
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.data.ResolvedFeaturedGroup
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.presentation.StationPresenter

/**
 * The catalog search & browse screen. Renders an inline load state (loading, "couldn't load"
 * with its own content, or the cached catalog with a progress bar while it refreshes).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddStationScreen(
    viewModel: AddStationViewModel,
    onDone: () -> Unit,
) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    // Load the catalog if it hasn't been loaded yet.
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    // The target group is gone, so leave the screen.
    LaunchedEffect(ui.groupGone) { if (ui.groupGone) onDone() }

    // Keyed on the message, so each new non-null message restarts this effect. showSnackbar
    // suspends until the snackbar goes away, and only then is dismissMessage called. If a
    // different message arrives first, the running effect is cancelled before it reaches
    // dismissMessage.
    LaunchedEffect(ui.message) {
        ui.message?.let {
            snackbar.showSnackbar(it)
            viewModel.dismissMessage()
        }
    }

    // The dialog is drawn outside the Scaffold whenever pendingRemoval is non-null. Both of its
    // buttons route back to the view model.
    ui.pendingRemoval?.let { pending ->
        RemovePlaceDialog(
            pending,
            viewModel::cancelRemoval,
            viewModel::confirmRemoval,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AddStationTitle(ui) },
                navigationIcon = { AddStationNavigationIcon(onDone) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The field text comes from viewModel.queryText, not from the collected ui state.
            OutlinedTextField(
                value = viewModel.queryText,
                onValueChange = viewModel::onQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Search by name or code") },
                singleLine = true,
            )

            // The subject is bound to load so the Failed and Ready branches get smart-cast access
            // to their fields. Loading is matched as a single object rather than with is.
            when (val load = ui.load) {
                CatalogLoad.Loading -> Centered { CircularProgressIndicator() }

                is CatalogLoad.Failed -> Centered { AddStationFailed(load, viewModel) }

                is CatalogLoad.Ready -> {
                    // While a refresh runs, the cached list stays on screen under this bar instead
                    // of being replaced by the spinner.
                    if (load.isRefreshing) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    StationList(ui, load, viewModel)
                }
            }
        }
    }
}

/** The cached-catalog body: optional state filter, banners, then featured (browsing), then results. */
@Composable
private fun StationList(
    ui: AddStationUi,
    ready: CatalogLoad.Ready,
    viewModel: AddStationViewModel,
) {
    // The chip row appears only when there are states to filter by. Each state string is its own
    // key, so ui.states must list each state once and must not contain "all", because LazyRow keys
    // must be unique.
    if (ui.states.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "all") {
                AllStatesChip(ui, viewModel)
            }
            items(ui.states, key = { it }) { state ->
                StateChip(state, ui, viewModel)
            }
        }
    }

    // Keys must be unique across the whole list. Featured rows get a group prefix so a station can
    // also appear in the full list. For example, station X1 in group west is keyed
    // "featured-west-X1" in the featured section and "X1" below it.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        if (ready.isRefreshing) {
            item(key = "updating") { UpdatingBanner() }
        }
        if (ready.isStale) {
            item(key = "stale") { StaleBanner() }
        }
        // When browsing, the featured groups come first and are followed by the "All stations (n)"
        // header. Otherwise only the matching results are shown.
        if (ui.isBrowsing) {
            ui.featured.forEach { group ->
                item(key = "featured-${group.id}") {
                    FeaturedGroupHeader(group)
                }
                items(group.stations, key = { "featured-${group.id}-${it.id}" }) { station ->
                    StationItem(station, ui, viewModel)
                }
            }
            item(key = "all-header") { AllHeader(ui) }
        }
        // With no results, only the NoResults item is added, since the items call below adds
        // nothing for an empty list.
        if (ui.stations.isEmpty()) {
            item(key = "none") { NoResults() }
        }
        items(ui.stations, key = { it.id }) { station ->
            StationItem(station, ui, viewModel)
        }
    }
}

@Composable
private fun AddStationTitle(ui: AddStationUi) {
    // A groupName of Ridge gives "Add to Ridge", and null gives "Add a Station".
    Text(ui.groupName?.let { "Add to $it" } ?: "Add a Station")
}

@Composable
private fun AddStationNavigationIcon(onDone: () -> Unit) = BackButton(onDone)

/** The "couldn't load" content: the message for the failure kind and a Retry that forces a refresh. */
@Composable
private fun AddStationFailed(load: CatalogLoad.Failed, viewModel: AddStationViewModel) {
    // This emits two siblings, so their stacking and centring come from the caller's Centered
    // column.
    Text(load.message, textAlign = TextAlign.Center)
    Button(onClick = viewModel::retry) { Text("Retry") }
}

@Composable
private fun AllStatesChip(ui: AddStationUi, viewModel: AddStationViewModel) {
    // Tapping this chip always sets the filter to null, so tapping it while it is already selected
    // leaves the filter unchanged.
    FilterChip(
        selected = ui.stateFilter == null,
        onClick = { viewModel.onStateFilter(null) },
        label = { Text("All states") },
    )
}

@Composable
private fun StateChip(state: String, ui: AddStationUi, viewModel: AddStationViewModel) {
    // A tap toggles the filter. With the filter at CO, tapping CO clears it to null, while tapping
    // UT sets it to UT. The lambda is remembered with ui as a key, so it is rebuilt whenever ui
    // changes and reads the current stateFilter.
    FilterChip(
        selected = ui.stateFilter == state,
        onClick = remember(viewModel, ui, state) {
            { viewModel.onStateFilter(if (ui.stateFilter == state) null else state) }
        },
        label = { Text(state) },
    )
}

@Composable
private fun UpdatingBanner() = Banner("Updating the station list…")

@Composable
private fun StaleBanner() = Banner("Couldn't update the station list. Showing the last downloaded copy.")

@Composable
private fun Banner(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun FeaturedGroupHeader(group: ResolvedFeaturedGroup) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(group.region, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        Text(group.description, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun AllHeader(ui: AddStationUi) {
    // The count is the size of the filtered result list, not of the whole catalog.
    Text(
        text = "All stations (${ui.stations.size})",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

@Composable
private fun NoResults() {
    Text("No stations match your search.", modifier = Modifier.padding(16.dp))
}

@Composable
private fun StationItem(station: Station, ui: AddStationUi, viewModel: AddStationViewModel) {
    // Remove is offered only outside group mode, and only for stations already in savedIds. Add
    // and Remove are disabled on every row while any add or remove is in progress. The click
    // handlers are remembered per viewModel and station, so each row keeps the same instances
    // across recompositions.
    StationResultRow(
        station = station,
        added = ui.isAdded(station.id),
        addedLabel = ui.addedLabel,
        canRemove = !ui.forGroup && station.id in ui.savedIds,
        enabled = !ui.isRemoving && !ui.isAdding,
        onAdd = remember(viewModel, station) { AddStationClick(viewModel, station) },
        onRemove = remember(viewModel, station) { RemoveStationClick(viewModel, station) },
    )
}

/**
 * In group mode a station counts as added when it is in inGroupIds; otherwise it counts as added
 * when it is in savedIds.
 */
internal fun AddStationUi.isAdded(stationId: String) =
    stationId in (if (forGroup) inGroupIds else savedIds)

internal val AddStationUi.addedLabel: String
    get() = if (forGroup) "In group" else "Added"

@Composable
internal fun StationResultRow(
    station: Station,
    added: Boolean,
    addedLabel: String,
    canRemove: Boolean,
    enabled: Boolean,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    // Null entries are dropped before joining. A state of CO with an elevation text gives "CO • "
    // followed by that text. The state alone gives just "CO", and both null gives empty text.
    ListItem(
        headlineContent = { Text(station.name) },
        supportingContent = {
            val detail =
                listOfNotNull(station.state, StationPresenter.elevationText(station.elevationFeet))
            Text(detail.joinToString(" • "))
        },
        trailingContent = {
            if (added) {
                // A station that is already added shows its label instead of an Add button, with
                // an optional Remove button beneath it.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = addedLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    if (canRemove) {
                        TextButton(onClick = onRemove, enabled = enabled) { Text("Remove") }
                    }
                }
            } else {
                FilledTonalButton(onClick = onAdd, enabled = enabled) { Text("Add") }
            }
        },
    )
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // spacedBy with CenterVertically centres the children as one block with 16dp gaps between
    // them. This lays out both the loading spinner and the failure message with its Retry button.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}
