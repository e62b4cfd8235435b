package com.selvilix.snotex.domain

import java.time.Instant

/** One normalized 7-day forecast period. */
data class NwsSevenDayPeriod(
  val name: String?,
  val start: Instant,
  val end: Instant,
  val isDaytime: Boolean?,
  val temperature: Int?,
  val temperatureUnit: String?,
  val shortForecast: String?,
  val detailedForecast: String?,
  val windSpeed: String?,
  val windDirection: String?,
  val precipitationChancePercent: Int?,
) {
  /**
   * These checks also run on copy(), so any instance that breaks them throws
   * IllegalArgumentException.
   */
  init {
    // Temperature and unit are both present or both absent.
    require((temperature == null) == (temperatureUnit == null)) {
      "A temperature needs its unit"
    }
    // Periods must have a positive length.
    require(end.isAfter(start)) { "A period ends after it starts" }
  }
}
