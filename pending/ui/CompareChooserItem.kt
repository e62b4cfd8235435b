package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvilix.snotex.presentation.ChooserRow

/**
 * Chooser lazy-row renderer: invoked by the enclosing [items] lambda for row [i].
 */
class CompareChooserItem(
    private val items: List<ChooserRow>,
    private val viewModel: CompareViewModel,
    private val slot: Int,
    private val onDone: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Rebuilds the click handler only when viewModel, slot, row or onDone changes; otherwise
        // recomposition reuses the same instance for ChooserRowView.
        val onClick = remember(viewModel, slot, row, onDone) {
            chooserRowAction(viewModel, slot, row, onDone)
        }
        ChooserRowView(row, onClick)
    }
}
