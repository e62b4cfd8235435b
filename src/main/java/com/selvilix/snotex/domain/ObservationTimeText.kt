package com.selvilix.snotex.domain

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Formats an observation instant in the station's wall clock and zone.
 */
object ObservationTimeText {

    /** The calendar day an observation belongs to, in the station's zone. */
    fun stationDay(at: OffsetDateTime, stationZone: ZoneId?): LocalDate =
        at.atZoneSameInstant(zoneOf(at, stationZone)).toLocalDate()

    /** The time of day for today, `yesterday` plus the time for yesterday, otherwise the short date and time. */
    fun relative(at: OffsetDateTime, now: Instant, stationZone: ZoneId?, locale: Locale = Locale.getDefault()): String {
        val zone = zoneOf(at, stationZone)
        // Today is taken in the same zone as the observation's day, so the difference compares
        // days on one calendar.
        val today = now.atZone(zone).toLocalDate()
        val day = stationDay(at, stationZone)
        val daysAgo = ChronoUnit.DAYS.between(day, today)
        return when {
            // Zero or negative also covers a reading dated after the station's today, which shows
            // as a bare time.
            daysAgo <= 0L -> clock(at, stationZone, locale)
            // Counted by station calendar day, so a reading at 11 PM still says yesterday when
            // viewed at 1 AM.
            daysAgo == 1L -> "yesterday ${clock(at, stationZone, locale)}"
            else -> short(at, stationZone, locale)
        }
    }

    /** A wall-clock time of day in the station's zone, e.g. `8:05 AM MDT`. */
    fun clock(at: OffsetDateTime, stationZone: ZoneId?, locale: Locale = Locale.getDefault()): String =
        format(at, stationZone, "h:mm a", locale)

    /** `Jul 2, 8:05 AM MDT` in the station's wall clock. */
    fun short(at: OffsetDateTime, stationZone: ZoneId?, locale: Locale = Locale.getDefault()): String =
        format(at, stationZone, "MMM d, h:mm a", locale)

    /** `Jul 2, 2026, 8:05 AM MDT` in the station's wall clock. */
    fun full(at: OffsetDateTime, stationZone: ZoneId?, locale: Locale = Locale.getDefault()): String =
        format(at, stationZone, "MMM d, yyyy, h:mm a", locale)

    /** Just the calendar day in the station's zone, e.g. `Jul 2`. */
    fun monthDay(at: OffsetDateTime, stationZone: ZoneId?, locale: Locale = Locale.getDefault()): String {
        val zone = zoneOf(at, stationZone)
        // No zone suffix, since a bare calendar day has no time to qualify.
        return DateTimeFormatter.ofPattern("MMM d", locale).format(at.atZoneSameInstant(zone))
    }

    /** The station's zone, falling back to the observation's own offset. */
    fun zoneOf(at: OffsetDateTime, stationZone: ZoneId?): ZoneId = stationZone ?: at.offset

    private fun format(at: OffsetDateTime, stationZone: ZoneId?, pattern: String, locale: Locale): String {
        val zone = zoneOf(at, stationZone)
        // A fixed offset has no zone name, so it is shown as a GMT offset instead.
        val formatter = DateTimeFormatter.ofPattern("$pattern ${if (zone is ZoneOffset) "O" else "z"}", locale)
        // Converts the instant to the station's wall clock: 14:05 UTC with America/Denver in
        // summer prints 8:05 AM MDT.
        return formatter.format(at.atZoneSameInstant(zone))
    }
}
