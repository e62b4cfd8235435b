package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvilix.snotex.domain.Station

class NestedStationItemContent(
  private val items: List<Station>,
  private val ui: AddStationUi,
  private val viewModel: AddStationViewModel,
) {

  @Composable
  fun LazyItemScope.Content(index: Int) {
    val station = items[index]
    // Same visibility and enabling rules as the top-level row, but clicks go to the Nested
    // handlers, remembered per viewModel and station.
    StationResultRow(
      station = station,
      isAdded = isAdded(ui, station.id),
      addedLabel = getAddedLabel(ui),
      showRemove = !ui.forGroup && station.id in ui.savedIds,
      actionsEnabled = !ui.isRemoving && !ui.isAdding,
      onClick = remember(viewModel, station) { NestedAddStationClick(viewModel, station) },
      onRemove = remember(viewModel, station) { NestedRemoveStationClick(viewModel, station) },
    )
  }

}
