/*
 * Serializable forecast snapshot with fetch time, optional issue time and zone, and periods.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent when decoding.
 */
@Serializable
class ForecastDocumentRecord(
    val fetchedAt: String,
    val issuedAt: String? = null,
    val timeZoneId: String? = null,
    val periods: List<ForecastPeriodRecord>,
)
