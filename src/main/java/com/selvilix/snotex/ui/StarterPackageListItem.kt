/*
 * Renders one selectable package row, followed by a divider. A tap toggles the row by id, and the
 * row is disabled while an add is running.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.StarterPackageListItem(
    items: List<Any?>,
    viewModel: StarterPackagesViewModel,
    uiState: State<StarterPackagesUi>,
    index: Int,
) {
    // The item at index must be a StarterPackageRow, or the cast throws.
    val row = items[index] as StarterPackageRow
    PackageRow(row, enabled = !uiState.value.isAdding) { viewModel.toggle(row.id) }
    HorizontalDivider()
}
