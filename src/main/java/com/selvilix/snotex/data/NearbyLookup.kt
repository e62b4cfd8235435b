/*
 * Result of a nearby-station search: the stations found, possibly flagged incomplete, or the
 * catalog failure.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.NearbyStation
import com.selvilix.snotex.domain.RefreshFailure

sealed interface NearbyLookup {
    /**
     * When incomplete is not given, it defaults to false.
     */
    data class Found(
        val stations: List<NearbyStation>,
        val incomplete: Boolean = false,
    ) : NearbyLookup

    data class CatalogUnavailable(val failure: RefreshFailure) : NearbyLookup
}
