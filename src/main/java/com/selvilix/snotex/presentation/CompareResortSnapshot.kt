package com.selvilix.snotex.presentation

/**
 * Compare state for a resort tile.
 *
 * [primary] is the nearby station's reading, or null while there is none.
 */
data class CompareResortSnapshot(
    val nearby: NearbyStatus,
    val primary: NearbyReading?,
)
