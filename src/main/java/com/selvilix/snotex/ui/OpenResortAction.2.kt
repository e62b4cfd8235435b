package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.ResortRowModel

/** Passes [row]'s resortId to [onOpenResort]. */
private class OpenResortAction(
    private val onOpenResort: (resortId: String) -> Unit,
    private val row: ResortRowModel,
) : () -> Unit {
    /**
     * Uses the row captured at construction, not a later one.
     */
    override fun invoke() = onOpenResort(row.resortId)
}
