package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class ChipsItem(
    val items: List<String>,
    private val viewModel: AddResortViewModel,
    private val uiState: State<AddResortUi>
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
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
                FilterChipClick(
            		viewModel
            		, item
            		, uiState,
            	)
            }
        )
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                FilterChipLabel(
            		item,
            	)
            }
        )
    }
}
