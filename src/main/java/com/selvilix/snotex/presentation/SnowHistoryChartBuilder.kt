package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.SnowDepthFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Turns saved depth history into the days behind a Dashboard snow card.
 *
 * Zero always sits on the axis.
 */
object SnowHistoryChartBuilder {

    /** How many days back from the newest snow day the chart reaches. */
    const val WINDOW_DAYS = 7

    /** Gridline spacings, tried from the finest up. */
    private val STEPS = listOf(1.0, 2.0, 5.0, 10.0, 20.0, 25.0, 50.0, 100.0, 200.0, 250.0, 500.0, 1000.0)

    /** Never more than this many intervals across the plot. */
    private const val MAX_INTERVALS = 5

    /** The top of the axis is never drawn below this depth. */
    private const val MIN_DEEPEST_INCHES = 3.0

    /**
     * Returns null, never a blank chart, when nothing has been recorded yet.
     */
    fun build(
        observations: List<DepthObservation>,
        locale: Locale = Locale.getDefault(),
    ): SnowHistoryChart? {
        // Also keeps keys.max() below from throwing on an empty list.
        if (observations.isEmpty()) return null

        // For two observations on the same day, associateBy keeps the later one in list order.
        val byDay = observations.associateBy { it.day }
        val newest = byDay.keys.max()
        // Runs from WINDOW_DAYS before the newest snow day up to and including it.
        val oldest = newest.minusDays(WINDOW_DAYS.toLong())

        // A day with no report is one with a null reading; no missing number is invented.
        val days = (0..WINDOW_DAYS).map { offset ->
            val day = oldest.plusDays(offset.toLong())
            // The range 0..WINDOW_DAYS holds eight dates: a newest day of the 10th gives the 3rd
            // through the 10th. Observations older than that are not shown.
            ChartDay(day = day, depthInches = byDay[day]?.depthInches)
        }

        val recorded = days.mapNotNull { it.depthInches }
        // Keeps the date order of days, so the gap note lists dates oldest first.
        val missingDays = days.filter { it.depthInches == null }.map { it.day }

        return SnowHistoryChart(
            days = days,
            axis = axisFor(minInches = recorded.min(), maxInches = recorded.max()),
            windowTitle = "Last 7 days",
            rangeLabel = rangeLabel(oldest, newest, locale),
            readingCount = recorded.size,
            missingDays = missingDays,
            missingNote = missingDays.takeIf { it.isNotEmpty() }?.let { missing ->
                "No reading: " + missing.joinToString(", ") { day -> monthDay(day, locale) } +
                    ". Gaps are left empty, not estimated."
            },
            description = describe(days, oldest, newest, locale),
        )
    }

    /** "Thu 26". */
    fun dayLabel(day: LocalDate, locale: Locale = Locale.getDefault()): String =
        day.format(DateTimeFormatter.ofPattern("EEE d", locale))

    /** The date inside a point on the line. */
    fun dayNumber(day: LocalDate): String = day.dayOfMonth.toString()

    private const val EN_DASH = "\u2013"

    /**
     * Zero is always on, so the origin is always readable.
     */
    fun axisFor(minInches: Double, maxInches: Double): DepthAxis {
        // The bottom never starts above zero.
        val low = minOf(0.0, minInches)
        // The top never sits below the minimum depth, so a flat line is drawn flat.
        val high = maxOf(maxInches, MIN_DEEPEST_INCHES)

        // Picks the finest step that needs at most MAX_INTERVALS intervals. With a maximum of 12,
        // step 1 needs 13 and step 2 needs 7, so step 5 is taken, giving 0, 5, 10, 15. When none
        // fits, the largest step is used and more intervals are allowed.
        val step = STEPS.firstOrNull { candidate ->
            (axisTop(high, candidate) - axisBottom(low, candidate)) / candidate <= MAX_INTERVALS
        } ?: STEPS.last()

        val bottom = axisBottom(low, step)
        val top = axisTop(high, step)
        // Counted rather than accumulated, so gridlines never drift to values like 0.30000000000000004.
        val count = ((top - bottom) / step).roundToInt()
        // Adding 0.0 turns a negative zero into positive zero, so the first gridline never reads
        // as minus zero.
        val gridlines = (0..count).map { bottom + it * step + 0.0 }
        return DepthAxis(minInches = bottom + 0.0, maxInches = top, ticksInches = gridlines)
    }

    /**
     * A value already on a multiple stays put: 0 with step 5 gives 0.
     */
    private fun axisBottom(value: Double, step: Double): Double = floor(value / step) * step

    // The next rule up from a measured maximum, never the maximum itself.
    private fun axisTop(value: Double, step: Double): Double = (floor(value / step) + 1) * step

    /**
     * Month and weekday names follow the locale passed in.
     */
    private fun monthDay(day: LocalDate, locale: Locale): String =
        day.format(DateTimeFormatter.ofPattern("MMM d", locale))

    private fun rangeLabel(oldest: LocalDate, newest: LocalDate, locale: Locale): String =
        "${monthDay(oldest, locale)} $EN_DASH ${monthDay(newest, locale)}"

    /** Read aloud in place of the drawn line. One sentence per day, dates spelled out. */
    private fun describe(
        days: List<ChartDay>,
        oldest: LocalDate,
        newest: LocalDate,
        locale: Locale,
    ): String {
        // Each day becomes one sentence, and the sentences are joined with single spaces.
        val lines = days.joinToString(" ") { day ->
            val depth = day.depthInches
            val value = if (depth == null) {
                "no reading"
            } else {
                val inches = SnowDepthFormat.wholeInches(depth)
                // The singular is used only when the formatted text is exactly "1".
                if (inches == "1") "1 inch" else "$inches inches"
            }
            "${monthDay(day.day, locale)}: $value."
        }
        return "Snow depth, last 7 days, ${monthDay(oldest, locale)} to " +
            "${monthDay(newest, locale)}. $lines"
    }
}
