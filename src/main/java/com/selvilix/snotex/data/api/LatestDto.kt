/*
 * Models one serialized payload: a required station plus optional readings, freshness, warnings
 * and status fields that default to null.
 */
package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, only station must be present; any other missing key decodes as null
 * rather than failing.
 */
@Serializable
data class LatestDto(
    val station: StationDto,
    val snowDepth: ReadingDto? = null,
    val swe: ReadingDto? = null,
    val temperature: ReadingDto? = null,
    val freshness: FreshnessDto? = null,
    val warnings: List<String>? = null,
    val degraded: Boolean? = null,
    val cache: String? = null,
)
