package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvilix.snotex.domain.Station

class StationItemContent(
  private val items: List<Station>,
  private val ui: AddStationUi,
  private val viewModel: AddStationViewModel,
) {

  @Composable
  fun LazyItemScope.Content(index: Int) {
    val station = items[index]
    // Remove shows only outside group mode for saved ids; both actions stay disabled while an add
    // or removal runs. Handlers are remembered per viewModel and station.
    StationResultRow(
      station = station,
      isAdded = isAdded(ui, station.id),
      addedLabel = getAddedLabel(ui),
      showRemove = !ui.forGroup && station.id in ui.savedIds,
      actionsEnabled = !ui.isRemoving && !ui.isAdding,
      onClick = remember(viewModel, station) { AddStationClick(viewModel, station) },
      onRemove = remember(viewModel, station) { RemoveStationClick(viewModel, station) },
    )
  }

}
