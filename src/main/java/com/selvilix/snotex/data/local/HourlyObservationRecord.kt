package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** One stored hourly reading: when it was observed and the snow depth in inches. */
@Serializable
class HourlyObservationRecord(
    val observedAt: String,
    val depthInches: Double,
)
