package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.ObservationTimeText
import com.selvilix.snotex.domain.ReadingSource
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The muted figure notes that say when the figure was reported and whether it may be a daily value.
 */
object ObservationNotes {
    /** The data service answered, but nothing usable could be shown. */
    const val UNAVAILABLE = "Unavailable from the data service"

    /** The trailing note a retained card carries after its refresh failed. */
    private const val COULD_NOT_UPDATE = "couldn't update"

    /**
     * The observation note for [reading], or null when it says nothing.
     */
    fun asOf(
        reading: DatedReading,
        depth: LatestDepth?,
        stationZone: ZoneId?,
        locale: Locale,
        unavailable: Boolean = false,
    ): String? {
        // "as of" is attached when there is no latest depth, or when its observation differs from the
        // figure's: by instant when both are known and by date otherwise.
        val stationDay = depth?.observedOn
        // With no latest depth the figure always counts as moved, so the note always dates it.
        val moved = if (stationDay == null) {
            true
        } else {
            val stamp = reading.observedAt
            val current = depth.observedAt
            // Instants are compared so that the same moment written with different offsets counts
            // as unchanged.
            if (stamp != null && current != null) stamp.toInstant() != current.toInstant()
            else reading.day != stationDay
        }
        val time = when {
            !moved -> null
            // No provider stamp: say the DATE, never a fabricated hour.
            reading.observedAt == null -> reading.day.format(DateTimeFormatter.ofPattern("MMM d", locale))
            // Same station day as the latest depth: the clock time.
            depth?.observedAt != null && ObservationTimeText.stationDay(reading.observedAt, stationZone) ==
                ObservationTimeText.stationDay(depth.observedAt, stationZone) ->
                ObservationTimeText.clock(reading.observedAt, stationZone, locale)
            // An older day: the abbreviated date.
            else -> ObservationTimeText.short(reading.observedAt, stationZone, locale)
        }
        // Only figures from a daily source get the "daily value" note.
        val source = if (reading.source == ReadingSource.DAILY) "daily value" else null
        val failed = if (unavailable) COULD_NOT_UPDATE else null
        // For example: "as of Mar 3 · daily value · couldn't update". When all three are absent
        // the result is null, never an empty string.
        val parts = listOfNotNull(time?.let { "as of $it" }, source, failed)
        return parts.joinToString(" · ").takeIf { it.isNotEmpty() }
    }
}
