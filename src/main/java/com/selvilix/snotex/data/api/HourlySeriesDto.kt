/*
 * Describes one station's hourly series of observation rows, along with optional metadata, for
 * decoding with kotlinx.serialization.
 */
package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing from the input; stationId and observations must always
 * be present.
 */
@Serializable
data class HourlySeriesDto(
    val stationId: String,
    val element: String? = null,
    val unit: String? = null,
    val hours: Int? = null,
    val timezone: String? = null,
    val observations: List<HourlyRowDto>,
    val freshness: FreshnessDto? = null,
    val warnings: List<String>? = null,
    val degraded: Boolean? = null,
    val cache: String? = null,
)
