package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FilterItemContent(
  private val items: List<String>,
  private val ui: AddStationUi,
  private val viewModel: AddStationViewModel,
) {

  @Composable
  fun LazyItemScope.Content(index: Int) {
    val state = items[index]
    // A chip is selected only when ui.stateFilter equals its state; the toggle handler is rebuilt
    // whenever viewModel, ui or state changes.
    FilterChip(
      selected = ui.stateFilter == state,
      onClick = remember(viewModel, ui, state) { FilterToggleAction(viewModel, ui, state) },
      label = FilterChipLabel(state),
    )
  }

}
