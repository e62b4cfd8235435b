package com.selvilix.snotex.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Filters, orders, and day-groups the 7-day feed.
 */
object NwsSevenDayGrouping {
  /**
   * A local hour of 0–11 counts as morning when a date has no daytime leg.
   */
  private const val NOON = 12

  /** Periods not yet ended, in chronological order; periods sharing a start are kept once. */
  fun remaining(periods: List<NwsSevenDayPeriod>, now: Instant): List<NwsSevenDayPeriod> =
    periods
      .filter { it.end.isAfter(now) }
      .sortedBy { it.start }
      .distinctBy { it.start }

  /** Day sections in display-zone local time, periods chronological within each day. */
  fun days(periods: List<NwsSevenDayPeriod>, zone: ZoneId): List<NwsForecastDay> =
    periods
      .sortedBy { it.start }
      .groupBy { it.start.atZone(zone).toLocalDate() }
      .map { (date, dayPeriods) ->
        val day = dayPeriods.firstOrNull { it.isDaytime == true }
        // A night leg leads the day if it starts before the daytime leg, or before noon
        // when the date has no daytime leg.
        fun isMorningLeg(p: NwsSevenDayPeriod): Boolean =
          if (day != null) p.start.isBefore(day.start) else p.start.atZone(zone).hour < NOON

        // Periods whose isDaytime is null stay in the day's full list but never fill a leg.
        val nights = dayPeriods.filter { it.isDaytime == false }
        // Either night leg may be null. For example, a night at 00:00, a day at 06:00 and a night
        // at 18:00 give the legs 00:00, 06:00 and 18:00.
        NwsForecastDay(
          date,
          dayPeriods,
          nights.firstOrNull(::isMorningLeg),
          day,
          nights.lastOrNull { !isMorningLeg(it) },
        )
      }
}
