package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** One saved hourly period; start and end are ISO instants. */
@Serializable
class ForecastPeriodRecord(
    val start: String,
    val end: String,
    val startOffsetSeconds: Int? = null,
    val temperature: Int? = null,
    val temperatureUnit: String? = null,
    val windSpeed: String? = null,
    val windDirection: String? = null,
    val shortForecast: String? = null,
    val precipitationChancePercent: Int? = null,
    val humidityPercent: Int? = null,
    val isDaytime: Boolean? = null,
)
