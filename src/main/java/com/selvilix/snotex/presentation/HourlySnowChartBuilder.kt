package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.HourlyDepthObservation
import com.selvilix.snotex.domain.ObservationTimeText
import com.selvilix.snotex.domain.SnowDepthFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Builds the hourly snow-depth chart from this station's downloaded hourly readings.
 */
object HourlySnowChartBuilder {

    /** Hours of readings SnoTeX downloads for a station. */
    const val DOWNLOADED_HOURS = 72

    /** Within this of "now", a range reads as "the last N hours" rather than a span in the past. */
    val RECENT = Duration.ofHours(3)

    /**
     * Build the last [windowHours] hours of readings, ending at the newest reading.
     *
     * [readings] is the full downloaded set. Returns null when there are no readings.
     *  - An hour inside [downloadedFrom]..[downloadedUntil] with no reading is
     *    reported missing.
     *  - An hour outside that range with no reading is left empty and counted
     *    separately ([HourlySnowChart.uncoveredHours]).
     */
    fun build(
        readings: List<HourlyDepthObservation>,
        windowHours: Int,
        now: Instant,
        stationZone: ZoneId?,
        locale: Locale = Locale.getDefault(),
        downloadedFrom: Instant,
        downloadedUntil: Instant,
    ): HourlySnowChart? {
        // Returning here on an empty list means the newest reading always lands in the last slot.
        // So `depths` below is never empty, and `min()`/`max()` cannot throw.
        val newest = readings.maxByOrNull { it.observedAt.toInstant() } ?: return null

        val newestInstant = newest.observedAt.toInstant()
        // The zone the slots are shown in, resolved from the newest reading and the station.
        val zone = ObservationTimeText.zoneOf(newest.observedAt, stationZone)

        // Key each reading onto its whole hour before the newest one. Readings are
        // visited oldest first, so a later reading in the same hour wins.
        val byHour = arrayOfNulls<Double>(windowHours + 1)
        // Each offset is rounded to the nearest hour, with seconds dropped first. A reading 89
        // minutes before the newest goes to 1 hour ago; one 90 minutes before goes to 2 hours ago.
        // Two readings that round to the same hour keep only the later one.
        for (observation in readings.sortedBy { it.observedAt.toInstant() }) {
            val hoursAgo = Duration.between(observation.observedAt.toInstant(), newestInstant)
                .toMinutes().toDouble().div(60.0).roundToLong()
            // Both ends count, so a 24-hour window has 25 slots. Readings that round past the
            // window are dropped. Offsets are never negative because nothing is newer than
            // `newest`.
            if (hoursAgo in 0..windowHours.toLong()) {
                byHour[windowHours - hoursAgo.toInt()] = observation.depthInches
            }
        }

        // Slot times step back whole hours from the newest reading, so they keep its minutes. If
        // the newest reading is at 6:30, every slot is at :30.
        val slots = (0..windowHours).map { slotIndex ->
            val hourStart = newestInstant.minus(Duration.ofHours((windowHours - slotIndex).toLong()))
            HourSlot(
                time = hourStart.atZone(zone),
                depthInches = byHour[slotIndex],
                // Covered when inside the downloaded range, or when a reading exists anyway.
                covered = (!hourStart.isBefore(downloadedFrom) && !hourStart.isAfter(downloadedUntil)) ||
                    byHour[slotIndex] != null,
            )
        }

        val depths = slots.mapNotNull { it.depthInches }
        val axis = SnowHistoryChartBuilder.axisFor(depths.min(), depths.max())
        // A null depth counts as missing only inside the downloaded range. Outside it, the hour
        // counts as uncovered instead, so no hour is counted twice.
        val missing = slots.count { it.depthInches == null && it.covered }
        val uncovered = slots.count { !it.covered }

        val span = span(slots.first().time, slots.last().time, locale)
        val title = when {
            // Reached the region of "now": not a span back in the past.
            Duration.between(newestInstant, now) <= RECENT -> "Last ${slots.size - 1} hours"
            else -> "${slots.size - 1} hours to ${
                ObservationTimeText.relative(newest.observedAt, now, stationZone, locale)
            }"
        }

        // The 72 in the coverage note is written out rather than taken from DOWNLOADED_HOURS. A
        // change to the download length has to be made in both places.
        return HourlySnowChart(
            windowHours = slots.size - 1,
            slots = slots,
            axis = axis,
            ticks = ticks(slots, windowHours, locale),
            windowTitle = title,
            rangeLabel = span,
            readingCount = depths.size,
            missingHours = missing,
            missingNote = missing.takeIf { it > 0 }?.let {
                "No reading for $it of these ${slots.size} hours. Gaps are left empty, not estimated."
            },
            uncoveredHours = uncovered,
            coverageNote = uncovered.takeIf { it > 0 }?.let {
                "$it of these hours fall outside the 72 hours of readings SnoTeX " +
                    "downloaded (to ${
                        ObservationTimeText.short(
                            downloadedUntil.atZone(zone).toOffsetDateTime(),
                            stationZone,
                            locale = locale,
                        )
                    }), so they " +
                    "are left blank rather than counted as missing."
            },
            description = describe(
                windowHours = slots.size - 1,
                range = span,
                slots = slots,
                depths = depths,
                newest = newest,
                stationZone = stationZone,
                locale = locale,
            ),
        )
    }

    /**
     * The X-axis ticks: every whole hour that is a multiple of the step (6 hours for
     * windows up to a day, 12 beyond), with the date at midnight. When no slot lands
     * on a step, the first and last slots are labelled instead.
     */
    private fun ticks(
        slots: List<HourSlot>,
        windowHours: Int,
        locale: Locale,
    ): List<HourTick> {
        val stepHours = if (windowHours <= 24) 6 else 12
        val anchors = slots.withIndex().filter {
            // This uses the hour in the slots' display zone. When slots fall on :30, nothing
            // matches and the fallback below applies.
            it.value.time.minute == 0 && it.value.time.hour % stepHours == 0
        }

        // A window with no anchors still gets labels at both of its ends.
        if (anchors.isEmpty()) {
            return listOf(
                HourTick(0, clockLabel(slots.first().time, locale)),
                HourTick(slots.lastIndex, clockLabel(slots.last().time, locale)),
            )
        }

        return anchors.map { (index, slot) ->
            val label = if (slot.time.hour == 0) {
                // Day-level tick at midnight.
                DateTimeFormatter.ofPattern("EEE d", locale).format(slot.time)
            } else {
                clockLabel(slot.time, locale)
            }
            HourTick(index = index, label = label)
        }
    }

    /** Whole hours drop the minutes (`6 AM`); other times keep them (`6:30 AM`). */
    private fun clockLabel(time: java.time.ZonedDateTime, locale: Locale): String {
        // Slots off the hour keep their minutes, so the fallback ticks show the real times.
        val pattern = if (time.minute == 0) "h a" else "h:mm a"
        return DateTimeFormatter.ofPattern(pattern, locale).format(time)
    }

    /** Hour-granular `"Jul 30, 6 AM"`. */
    internal fun hourText(time: java.time.ZonedDateTime, locale: Locale): String {
        val stamp = DateTimeFormatter.ofPattern("MMM d", locale).format(time)
        return "$stamp, ${clockLabel(time, locale)}"
    }

    private fun describeInches(inches: Double): String {
        val whole = SnowDepthFormat.wholeInches(inches)
        // This compares the formatted text, so the singular follows what is displayed after
        // rounding.
        return if (whole == "1") "1 inch" else "$whole inches"
    }

    /**
     * The chart's summary for accessibility, built from the data it shows: how many
     * hours have a reading, the lowest and highest depth, and the newest reading.
     */
    private fun describe(
        windowHours: Int,
        range: String,
        slots: List<HourSlot>,
        depths: List<Double>,
        newest: HourlyDepthObservation,
        stationZone: ZoneId?,
        locale: Locale,
    ): String {
        val parts = buildList {
            add("${depths.size} of ${slots.size} hours have a reading.")
            val lowest = depths.min()
            val highest = depths.max()
            add(
                if (abs(highest - lowest) < 1e-9) {
                    "Every reading is ${describeInches(depths.first())}."
                } else {
                    "Lowest ${describeInches(lowest)}, highest ${describeInches(highest)}."
                }
            )
            add(
                "Newest ${describeInches(newest.depthInches)} at " +
                    ObservationTimeText.clock(newest.observedAt, stationZone, locale) + "."
            )
        }
        return "Snow depth, $windowHours hours, $range. ${parts.joinToString(" ")}"
    }

    /**
     * `"May 9, 11 AM – May 12, 5 PM CDT"`. The start's zone is printed too only when
     * it differs from the end's.
     */
    internal fun span(from: java.time.ZonedDateTime, to: java.time.ZonedDateTime, locale: Locale): String {
        val start = hourText(from, locale)
        val end = hourText(to, locale)

        val startZone = zoneText(from, locale)
        val endZone = zoneText(to, locale)
        // A window crossing a daylight-saving change gets both abbreviations, such as "6 AM MST –
        // 6 AM MDT". Otherwise the zone is printed once, at the end.
        val zone = if (startZone == endZone) "" else " $startZone"

        return "$start$zone – $end $endZone"
    }

    /** The zone's abbreviation, such as `"MDT"`, or its offset for a fixed-offset zone. */
    internal fun zoneText(time: java.time.ZonedDateTime, locale: Locale): String =
        DateTimeFormatter.ofPattern(if (time.zone is java.time.ZoneOffset) "O" else "z", locale).format(time)
}
