package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

/** One hourly depth row; observedAt is ISO 8601 with an offset. Absent fields decode as null. */
@Serializable
data class HourlyRowDto(
    val observedAt: String? = null,
    val value: Double? = null,
    val unit: String? = null,
)
