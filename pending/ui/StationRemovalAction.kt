package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.StationRowModel

/**
 * Only marks the row as pending removal. A later call replaces any earlier pending row.
 */
private class StationRemovalAction(
    private val row: StationRowModel,
    private val pendingRemoval: MutableState<StationRowModel?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemoval.value = row
    }
}
