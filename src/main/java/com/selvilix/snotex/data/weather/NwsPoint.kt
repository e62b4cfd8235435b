package com.selvilix.snotex.data.weather

/** `/points/{point}` reading. */
data class NwsPoint(
    val forecastHourlyUrl: String,
    val timeZoneId: String?,
    val forecastUrl: String? = null,
)
