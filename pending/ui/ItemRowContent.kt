package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvilix.snotex.presentation.ChecklistItemModel
import com.selvilix.snotex.presentation.ChecklistModel

internal class ItemRowContent(
    private val items: List<ChecklistItemModel>,
    private val viewModel: ChecklistsViewModel,
    private val list: ChecklistModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The row is in edit mode only when both list id and item id match; with no edit open it
        // is false.
        val editingItem = viewModel.editing?.run { listId == list.id && itemId == item.id } ?: false
        // Keyed on viewModel, list and item, so callbacks are rebuilt only when one of them
        // changes.
        val onEdit = remember(viewModel, list, item) { EditItemCallback(viewModel, list, item) }
        val onDelete =
            remember(viewModel, list, item) { DeleteItemCallback(viewModel, list, item) }
        ItemRow(item, editingItem, viewModel, onEdit, onDelete)
    }
}
