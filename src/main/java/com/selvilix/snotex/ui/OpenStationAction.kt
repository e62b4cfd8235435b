/*
 * Calls the open callback with the row's station ID, read when invoked, not when built.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.presentation.StationRowModel

private class OpenStationAction(
    private val onOpenStation: (String) -> Unit,
    private val row: StationRowModel,
) : () -> Unit {
    override fun invoke() {
        onOpenStation(row.stationId)
    }
}
