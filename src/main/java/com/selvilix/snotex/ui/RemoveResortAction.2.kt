package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ResortRowModel

/** Asks to remove [row]. */
private class RemoveResortAction(
    private val onRemoveRequested: (ResortRowModel) -> Unit,
    private val row: ResortRowModel,
) : () -> Unit {
    /**
     * Hands over the whole row, not just its resortId.
     */
    override fun invoke() = onRemoveRequested(row)
}
