package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.NearbyStation
import com.selvilix.snotex.domain.StationEntry

/**
 * One nearby station with its entry, if any, and whether it is saved or still loading.
 */
data class NearbyReading(
    val nearby: NearbyStation,
    val entry: StationEntry?,
    val isSaved: Boolean,
    val isLoading: Boolean,
)
