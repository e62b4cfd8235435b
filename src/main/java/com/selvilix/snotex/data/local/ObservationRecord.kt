/*
 * Pairs a day string with a depth value as one serializable reading.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class ObservationRecord(
    val day: String,
    val depthInches: Double,
)
