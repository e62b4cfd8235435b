package com.selvilix.snotex.presentation

/** One row in the groups/collections manager. */
data class GroupRowModel(
    val id: String,
    val name: String,
    val memberCount: Int,
    /** "4 stations" / "2 stations • 1 resort" / "3 resorts" / "No stations". */
    val countText: String,
    /** False for the first row — disables the up-reorder control. */
    val canMoveUp: Boolean,
    /** False for the last row — disables the down-reorder control. */
    val canMoveDown: Boolean,
)
