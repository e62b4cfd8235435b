package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.NearbyLookup

/**
 * Where the nearby lookup is in its cycle.
 */
sealed interface NearbyStatus {
    /** The lookup hasn't finished yet. */
    data object Loading : NearbyStatus

    /** There are no coordinates to look up nearby stations from. */
    data object NoCoordinates : NearbyStatus

    /** The lookup finished with [lookup]. */
    data class Known(val lookup: NearbyLookup) : NearbyStatus
}
