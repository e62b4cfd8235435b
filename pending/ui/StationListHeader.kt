package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Header count is ui.stations.size, so an empty list still shows the header, reading "All stations
 * (0)".
 */
internal class StationListHeader(
  private val ui: AddStationUi,
) {

  @Composable
  fun LazyItemScope.Content() {
    Text(
      text = "All stations (${ui.stations.size})",
      color = MaterialTheme.colorScheme.primary,
      style = MaterialTheme.typography.titleSmall,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
  }
}
