package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

/**
 * A catalog station; stationId is the canonical hyphen triplet. Only stationId and name are
 * required.
 */
@Serializable
data class StationDto(
    val stationId: String,
    val name: String,
    val stateCode: String? = null,
    val elevationMeters: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val network: String? = null,
    val timezone: String? = null,
)
