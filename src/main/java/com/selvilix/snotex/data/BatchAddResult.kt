package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

/**
 * Outcome of a batch-add.
 */
sealed interface BatchAddResult {
    /**
     * The batch-add went through; [added] holds the stations it reports as added.
     */
    data class Added(val added: List<Station>) : BatchAddResult

    /**
     * The saved list could not be read.
     */
    data object SavedStationsUnreadable : BatchAddResult
}
