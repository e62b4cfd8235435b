package com.selvilix.snotex.domain

import java.time.Instant
import java.time.ZoneId

/**
 * NWS's current forecast period plus the provider update time and this device's fetch time.
 */
data class NwsCurrentForecast(
  val period: NwsHourlyPeriod,
  val issuedAt: Instant?,
  val fetchedAt: Instant,
  val zone: ZoneId?,
  val isStale: Boolean,
)
