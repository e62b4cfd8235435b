package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.GroupResortRowModel

/**
 * Opens the resort of the row captured at construction.
 */
private class OpenResortAction(
    private val onOpenResort: (String) -> Unit,
    private val row: GroupResortRowModel,
) : () -> Unit {
    override fun invoke() {
        onOpenResort(row.resortId)
    }
}
