/*
 * Captures one station row, so a call with no arguments passes that row's station id to the open
 * callback.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.StationRowModel

internal class StationOpenAction(
    private val onOpenStation: (String) -> Unit,
    private val row: StationRowModel,
) : () -> Unit {
    override fun invoke() {
        onOpenStation(row.stationId)
    }
}
