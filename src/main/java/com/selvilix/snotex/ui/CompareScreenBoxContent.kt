/*
 * Renders the compare screen's body as one vertically scrolling column: a spinner before the first
 * load, a recovery view when the comparison can't be read, and otherwise notices, a usage hint and
 * a grid of tiles. State comes from the CompareUi holder, the column count from
 * CompareLayout.columns, and each tile's actions go either to the caller's navigation lambdas or
 * to viewModel.clear.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Scrollable content shown inside the compare screen's pull-to-refresh box. */
@Composable
internal fun BoxScope.CompareScreenBoxContent(
    viewModel: CompareViewModel,
    uiState: State<CompareUi>,
    onOpenStation: (String) -> Unit,
    onOpenResort: (String) -> Unit,
    onOpenChooser: (Int) -> Unit,
) {
    // Reading through the delegate during composition makes each change to uiState recompose this
    // function.
    val ui by uiState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Branch order matters: loading wins over unreadable, and the unreadable view replaces
        // everything else, including the saved-place notices.
        if (!ui.hasLoaded) {
            Box(
                modifier = Modifier.fillMaxWidth().height(240.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        } else if (ui.unreadable) {
            // The bound reference is handed over uncalled, so startFresh runs only when the
            // unreadable view invokes it.
            UnreadableCompare(viewModel::startFresh)
        } else {
            // The two flags are independent, so both notices can appear one after the other.
            if (ui.savedStationsUnreadable) SavedPlacesUnreadable("stations")
            if (ui.savedResortsUnreadable) SavedPlacesUnreadable("resorts")
            ui.status?.let { StatusBadge(it) }
            Text(
                text = "Tap a tile for details. Long-press a tile, or use its \u22ee menu, to replace or clear it. Tap an empty tile to choose a station or resort.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Reading these locals reruns this when the screen width or font scale changes.
            val columns = CompareLayout.columns(
                LocalConfiguration.current.screenWidthDp,
                LocalDensity.current.fontScale,
            )
            // chunked needs columns to be at least 1; for example, 5 tiles in 2 columns give rows
            // of 2, 2 and 1.
            for (row in ui.tiles.chunked(columns)) {
                // A Max intrinsic height, together with fillMaxHeight on each tile, makes every
                // tile in a row as tall as the tallest one.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each tile has weight 1, so a short final row spreads its tiles wider; a
                    // single leftover tile in a 2-column grid takes the full width.
                    for (tile in row) {
                        // Slot numbers are 1-based; chooser and clear take 0-based indices.
                        TileView(
                            tile,
                            onOpenStation,
                            onOpenResort,
                            { onOpenChooser(tile.slotNumber - 1) },
                            { viewModel.clear(tile.slotNumber - 1) },
                            ui.canEdit,
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }
}
