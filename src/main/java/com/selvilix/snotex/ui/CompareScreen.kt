/*
 * Draws the Compare tab and its tile chooser, which both read the ui flow of the same
 * CompareViewModel. CompareScreen collects the state and asks the model to refresh on ON_START, on
 * reconnection and on pull. It shows any pending message through MessageEffect and hands the body
 * to CompareScreenBoxContent. TileView draws one tile: a filled tile sends its place id to the
 * station or resort detail, and an empty tile opens the chooser. CompareChooserScreen lists the
 * saved places of one type for a 0-based slot, and a row tap calls choose on the model with
 * onBack, so the model decides when to go back. WarningCard backs both cards for unreadable state.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.FreshnessTone
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.presentation.ChooserRow
import com.selvilix.snotex.presentation.ChooserStatus
import com.selvilix.snotex.presentation.CompareMetric
import com.selvilix.snotex.presentation.ComparePresenter
import com.selvilix.snotex.presentation.CompareText
import com.selvilix.snotex.presentation.CompareTile
import com.selvilix.snotex.ui.theme.warningColor

/** The Compare tab: four tiles, refreshed on open, by pull and on reconnection. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareScreen(
    model: CompareViewModel,
    onOpenStationDetail: (String) -> Unit,
    onOpenResortDetail: (String) -> Unit,
    onOpenChooser: (Int) -> Unit,
) {
    // The State object itself, not its value, is handed to CompareScreenBoxContent.
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val uiState = model.ui.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // ON_START fires each time the screen returns to the foreground, not only on the first
    // composition. Whether that actually fetches anything is decided by refreshIfDue.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.refreshIfDue() }
    ReconnectionEffect(model) { model.refreshOnReconnection() }
    MessageEffect(model, uiState.value.message, snackbar)
    Scaffold(
        topBar = { TopAppBar(title = { Text("Compare") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.value.isRefreshing,
            onRefresh = model::pullToRefresh,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            CompareScreenBoxContent(model, uiState, onOpenStationDetail, onOpenResortDetail, onOpenChooser)
        }
    }
}

/** Shows the view model's message once, then dismisses it. */
@Composable
private fun MessageEffect(model: CompareViewModel, message: String?, snackbar: SnackbarHostState) {
    // The effect is keyed on the message text, so a new non-null text restarts it. showSnackbar
    // suspends until the snackbar goes away, which means dismissMessage runs only after that. If
    // the screen leaves composition while the snackbar is up, the coroutine is cancelled before
    // dismissMessage runs, the message stays in state, and it shows again when the screen returns.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            model.dismissMessage()
        }
    }
}

/** One Compare tile; a filled tile opens its detail, an empty one the chooser. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TileView(
    tile: CompareTile,
    onOpenStation: (String) -> Unit,
    onOpenResort: (String) -> Unit,
    onChoose: () -> Unit,
    onClear: () -> Unit,
    canEdit: Boolean,
    modifier: Modifier,
) {
    // The empty case returns early. The cast below assumes any tile that isn't Empty is Filled,
    // and it throws otherwise.
    if (tile is CompareTile.Empty) {
        // With canEdit false the empty card ignores taps, so the chooser can't be opened from it.
        Card(modifier.clickable(enabled = canEdit, onClick = onChoose)) {
            Column(
                Modifier.padding(12.dp).clearAndSetSemantics {
                    contentDescription = ComparePresenter.emptyLabel(tile.slotNumber)
                },
            ) {
                Text("Tile ${tile.slotNumber}", style = MaterialTheme.typography.labelMedium)
                Text(CompareText.EMPTY_TITLE, style = MaterialTheme.typography.titleMedium)
                Text(CompareText.EMPTY_HINT, style = MaterialTheme.typography.bodySmall)
            }
        }
        return
    }
    val filled = tile as CompareTile.Filled
    // Plain remember, not rememberSaveable, so an open menu closes after a configuration change.
    val menuOpen = remember { mutableStateOf(false) }
    // A place of type STATION opens the station detail, and every other type opens the resort
    // detail, each with place.id.
    val open = {
        if (filled.place.type == PlaceType.STATION) onOpenStation(filled.place.id) else onOpenResort(filled.place.id)
    }
    // A tap opens the detail. A long press and the more button both set the same flag, so they
    // open the same menu.
    Card(modifier.combinedClickable(onClick = open, onLongClick = { menuOpen.value = true })) {
        Row(Modifier.padding(start = 12.dp, top = 4.dp), verticalAlignment = Alignment.Top) {
            Column(
                Modifier.weight(1f).padding(top = 8.dp, bottom = 12.dp)
                    .clearAndSetSemantics { contentDescription = filled.spokenLabel },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("Tile ${filled.slotNumber} · ${filled.kindLabel}", style = MaterialTheme.typography.labelMedium)
                Text(filled.name, style = MaterialTheme.typography.titleMedium)
                // The state and source lines are drawn only when non-null. The depth, delta, SWE
                // and temperature lines are always drawn.
                filled.state?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                filled.sourceLine?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text(filled.depthText, style = MaterialTheme.typography.headlineMedium)
                Text(filled.depthCaption, style = MaterialTheme.typography.bodySmall)
                Text(filled.deltaText, style = MaterialTheme.typography.bodyLarge)
                filled.trendCaption?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                MetricLine(filled.swe)
                MetricLine(filled.temperature)
                // Only FreshnessTone.WARNING uses warningColor, and every other tone is drawn in
                // onSurfaceVariant.
                filled.freshness?.let {
                    Text(
                        it.text,
                        color = if (it.tone == FreshnessTone.WARNING) warningColor() else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Box {
                IconButton(onClick = { menuOpen.value = true }) { FilledTileMoreIcon(filled) }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    FilledTileMenuItems(onChoose, canEdit, onClear, menuOpen)
                }
            }
        }
    }
}

/**
 * The label and value share one line with a space between them, so label "A" and value "B" show as
 * "A B". The optional note goes on a second, dimmer line.
 */
@Composable
private fun MetricLine(metric: CompareMetric) {
    Text("${metric.label} ${metric.value}", style = MaterialTheme.typography.bodyMedium)
    metric.note?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Replaces every tile while the tiles file can't be read. */
@Composable
internal fun UnreadableCompare(onStartFresh: () -> Unit) {
    // The only action offered is Start fresh, which calls onStartFresh.
    WarningCard(CompareText.UNREADABLE_TITLE, CompareText.UNREADABLE_BODY) {
        TextButton(onClick = onStartFresh) { Text("Start fresh") }
    }
}

/** Tiles stay as they are while a saved list ([what]) can't be read. */
@Composable
internal fun SavedPlacesUnreadable(what: String) {
    // The action lambda is empty, so this card offers no button.
    WarningCard(
        "Your saved $what couldn't be read",
        "Compare tiles can't be filled, replaced or cleared until they can be read again.",
    ) {}
}

/** An error-container card: a title, a line of detail and an optional action. */
@Composable
internal fun WarningCard(title: String, body: String, action: @Composable () -> Unit) {
    // The errorContainer/onErrorContainer pair colours both texts, and the action is placed last,
    // under the body.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onErrorContainer)
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onErrorContainer)
            action()
        }
    }
}

/** Fills or replaces tile [slot] (0-based) with a saved station or resort, then goes back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareChooserScreen(
    model: CompareViewModel,
    slot: Int,
    onBack: () -> Unit,
    onLeaveCompare: () -> Unit,
) {
    // The by delegate reads the collected state's value on each access to ui.
    val ui by model.ui.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    MessageEffect(model, ui.message, snackbar)
    // Until the user toggles, the chooser shows the kind of place the tile holds, or stations.
    var typeName by rememberSaveable { mutableStateOf<String?>(null) }
    // The type is chosen in this order: the toggled type, then the type of the place already in
    // the slot, then STATION. For example, a slot holding a resort with no toggle shows RESORT,
    // and after Stations is tapped it shows STATION. The toggle is saved as the enum's name and
    // looked up with firstOrNull, so a null or unmatched name falls through to the next choice.
    val type = PlaceType.entries.firstOrNull { it.name == typeName } ?: ui.assignment(slot)?.type ?: PlaceType.STATION
    // CompareSlots.slotNumber turns the 0-based slot into the number shown in the title and the
    // texts.
    val number = CompareSlots.slotNumber(slot)
    val onDone = onBack
    Scaffold(
        topBar = { TopAppBar(title = { Text("Tile $number") }, navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val rows = ui.chooser(slot, type)?.rows.orEmpty()
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item {
                // The header reads "choosing" when the slot is empty, or "replacing" followed by
                // the current place's name.
                val current = ui.assignmentName(slot)
                Text(if (current == null) CompareText.choosing(number) else "${CompareText.replacing(number)}: $current")
            }
            // Until the first load only the header is emitted, with no type toggle, rows or empty
            // message. return@LazyColumn ends just this builder lambda.
            if (!ui.hasLoaded) return@LazyColumn
            item {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    PlaceType.entries.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = option == type,
                            onClick = { typeName = option.name },
                            shape = SegmentedButtonDefaults.itemShape(index, PlaceType.entries.size),
                            label = { Text(if (option == PlaceType.STATION) "Stations" else "Resorts") },
                        )
                    }
                }
            }
            // Nothing of this kind is saved: the places are added on the Dashboard.
            if (rows.isEmpty()) item {
                // The same flag picks both the title and the body, so the stations and resorts
                // texts never mix.
                val station = type == PlaceType.STATION
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (station) CompareText.NO_STATIONS_TITLE else CompareText.NO_RESORTS_TITLE, style = MaterialTheme.typography.titleMedium)
                    Text(if (station) CompareText.NO_STATIONS_BODY else CompareText.NO_RESORTS_BODY)
                    // This leaves Compare through onLeaveCompare instead of onBack, so the user
                    // can add places on the Dashboard.
                    Button(onClick = onLeaveCompare) { Text("Go to Dashboard") }
                }
            }
            items(rows.size) { i ->
                val row = rows[i]
                // Rebuilds the click handler only when viewModel, slot, row or onDone changes; otherwise
                // recomposition reuses the same instance for ChooserRowView.
                val onClick = remember(model, slot, row, onDone) {
                    chooserRowAction(model, slot, row, onDone)
                }
                ChooserRowView(row, onClick)
            }
        }
    }
}

/** Puts the row's place into [slot]; the view model closes the chooser through [onDone]. */
private fun chooserRowAction(viewModel: CompareViewModel, slot: Int, row: ChooserRow, onDone: () -> Unit): () -> Unit =
    { viewModel.choose(slot, row.place, onDone) }

/** One place in the chooser, marked Current or "Already in Tile n". */
@Composable
private fun ChooserRowView(row: ChooserRow, onClick: () -> Unit) {
    // Available rows carry no mark, Current rows show "Current", and rows in use name the tile
    // they are in. Rows stay clickable whatever their status, and choose handles the result.
    val mark = when (val status = row.status) {
        ChooserStatus.Available -> null
        ChooserStatus.Current -> "Current"
        is ChooserStatus.InUse -> CompareText.inUseIn(status.slotNumber)
    }
    ListItem(
        headlineContent = { Text(row.name) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = row.state?.let { { Text(it) } },
        trailingContent = mark?.let { { Text(it, style = MaterialTheme.typography.labelMedium) } },
    )
}
