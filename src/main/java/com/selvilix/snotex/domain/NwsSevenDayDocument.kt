package com.selvilix.snotex.domain

import java.time.Instant
import java.time.ZoneId

/**
 * The 7-day daily outlook for one point: its forecast periods plus the store timestamps.
 */
data class NwsSevenDayDocument(
  val periods: List<NwsSevenDayPeriod>,
  val fetchedAt: Instant,
  // Null when unknown.
  val updatedAt: Instant?,
  // IANA zone id of the forecast, or null.
  val timeZoneId: String?,
  // UTC offset used for the zone when neither a zone id nor a fallback is available.
  val firstOffsetSeconds: Int,
) {
  /**
   * Nothing here checks the periods against MAX_PERIODS or sorts them. The list is kept exactly as
   * given, and NwsSevenDayGrouping does the ordering.
   */
  companion object {
    // Upper bound on periods in an NWS 7-day grid.
    const val MAX_PERIODS = 16
  }

  /** Forecast zone: the zone id, else [fallbackZone], else the zone of [firstOffsetSeconds]. */
  fun zone(fallbackZone: ZoneId? = null): ZoneId? =
    NwsForecastSelection.displayZone(timeZoneId, null)
      ?: if (fallbackZone == null) NwsForecastSelection.displayZone(null, firstOffsetSeconds) else fallbackZone
}
