package com.selvilix.snotex.ui

/**
 * The item sheet the editor is showing: which list and which item it edits.
 */
data class ChecklistEditing(
    val listId: String,
    val itemId: String,
    /** True for an item that is being created rather than edited. */
    val isNewItem: Boolean,
)
