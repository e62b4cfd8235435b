package com.selvilix.snotex.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Whether the latest recorded observation is current or behind.
 */
sealed interface ObservationFreshness {
    /**
     * Unknown is never stale; only a Stale verdict makes this true.
     */
    val isStale: Boolean get() = this is Stale

    /** The newest reading is fewer than [STALE_AFTER_DAYS] whole days behind. */
    data class Current(val daysBehind: Int) : ObservationFreshness

    /** The newest reading is at least [STALE_AFTER_DAYS] whole days behind. */
    data class Stale(val daysBehind: Int) : ObservationFreshness

    /** No observation is known, so there is no basis for freshness either way. */
    data object Unknown : ObservationFreshness

    companion object {
        /** How many whole days behind counts as stale. */
        const val STALE_AFTER_DAYS: Int = 3

        /**
         * Judges freshness from the recorded read time rather than the station day alone. The station day
         * is the fallback when there is no timestamp; a missing reading is [Unknown], not [Stale].
         */
        fun evaluate(latest: LatestDepth?, now: Instant, today: LocalDate): ObservationFreshness {
            latest ?: return Unknown
            val observedAt = latest.observedAt
                ?: return evaluate(latest.observedOn, today)
            // Whole days from elapsed hours, rounded down: 71 hours behind is 2 (Current), 72 is 3
            // (Stale). A read time after now clamps to 0.
            val daysBehind = Duration.between(observedAt.toInstant(), now).toHours().floorDiv(24).coerceAtLeast(0)
            return verdict(daysBehind.toInt())
        }

        /** Station-calendar freshness, for callers that only hold the last observation date. */
        fun evaluate(observedOn: LocalDate?, today: LocalDate): ObservationFreshness {
            observedOn ?: return Unknown
            // Calendar days, not elapsed time: a reading dated yesterday counts as 1 behind
            // however late it was taken. Dates after today clamp to 0.
            val daysBehind = ChronoUnit.DAYS.between(observedOn, today).coerceAtLeast(0)
            return verdict(daysBehind.toInt())
        }

        private fun verdict(daysBehind: Int): ObservationFreshness =
            if (daysBehind >= STALE_AFTER_DAYS) Stale(daysBehind) else Current(daysBehind)
    }
}
