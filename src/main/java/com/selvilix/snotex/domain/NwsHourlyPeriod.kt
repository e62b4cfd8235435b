package com.selvilix.snotex.domain

import java.time.Instant

/**
 * One hourly block of an NWS hourly forecast.
 *
 * Every display-facing field is optional. A temperature and its unit must be present together
 * or absent together.
 */
data class NwsHourlyPeriod(
    val start: Instant,
    val end: Instant,
    val temperature: Int?,
    val temperatureUnit: String?,
    val windSpeed: String?,
    val windDirection: String?,
    val shortForecast: String?,
    /** Probability of precipitation as a whole percent. */
    val precipitationChancePercent: Int?,
    val humidityPercent: Int?,
    /** Day (true) versus night (false), if known. */
    val isDaytime: Boolean?,
    /** The UTC offset in effect at the period's start, in seconds. */
    val startOffsetSeconds: Int? = null,
) {
    init {
        // A temperature of 72 with a null unit, or a unit with no temperature, throws
        // IllegalArgumentException at construction.
        require((temperature == null) == (temperatureUnit == null)) {
            "A temperature needs its unit"
        }
    }

    /** True when [now] falls inside this period's half-open [start, end) window. */
    fun covers(now: Instant): Boolean = !now.isBefore(start) && now.isBefore(end)
}
