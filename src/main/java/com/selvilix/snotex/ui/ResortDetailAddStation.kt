/*
 * Hands composables a callback that forwards each station id to addStation.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ResortDetailAddStation(viewModel: ResortDetailViewModel): (String) -> Unit {
    // Rebuilt only when viewModel changes.
    return remember(viewModel) {
        { stationId: String -> viewModel.addStation(stationId) }
    }
}
