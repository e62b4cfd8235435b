package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** One saved seven-day period; start and end are ISO instants. */
@Serializable
internal class SevenDayPeriodRecord(
    val start: String,
    val end: String,
    val name: String? = null,
    val isDaytime: Boolean? = null,
    val temperature: Int? = null,
    val temperatureUnit: String? = null,
    val shortForecast: String? = null,
    val detailedForecast: String? = null,
    val windSpeed: String? = null,
    val windDirection: String? = null,
    val precipitationChancePercent: Int? = null,
)
