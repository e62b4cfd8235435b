package com.selvilix.snotex.data.api

import com.selvilix.snotex.domain.HourlyDepthObservation

/** Hourly depth history, or word that the service has no hourly route. */
sealed interface HourlyDepthResult {
    data object RouteUnavailable : HourlyDepthResult

    data class Readings(
        val readings: List<HourlyDepthObservation>,
        val servedFromStaleCache: Boolean,
    ) : HourlyDepthResult
}
