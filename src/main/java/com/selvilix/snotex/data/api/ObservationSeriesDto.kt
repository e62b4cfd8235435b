/*
 * One station's serializable list of readings; unit and timezone default to null when absent.
 */
package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ObservationSeriesDto(
    val stationId: String,
    val unit: String? = null,
    val timezone: String? = null,
    val observations: List<ObservationRowDto>,
)
