package com.selvilix.snotex.ui

import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.StationRowModel

/**
 * A checked row always becomes the revealed one, replacing any other row's reveal.
 */
private class RevealStationChange(
    private val row: StationRowModel,
    private val revealedStationId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Only clear the reveal if this row is the one currently revealed.
        when {
            checked -> revealedStationId.value = row.stationId
            revealedStationId.value == row.stationId -> revealedStationId.value = null
        }
    }
}
