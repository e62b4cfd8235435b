package com.selvilix.snotex.domain

import java.time.OffsetDateTime

/** One hourly snow-depth reading. */
data class HourlyDepthObservation(
    val observedAt: OffsetDateTime,
    val depthInches: Double,
)
