package com.selvilix.snotex.domain

import java.time.Duration
import java.time.OffsetDateTime

/**
 * The resolved delta for one rolling window: the latest hourly reading minus the baseline
 * reading for the window.
 */
data class HourlyTrendDelta(
    val windowHours: Int,
    val latestAt: OffsetDateTime,
    val baselineAt: OffsetDateTime,
    val latestDepthInches: Double,
    val baselineDepthInches: Double,
) {
    /** Latest minus baseline — positive means the depth increased over the window. */
    val deltaInches: Double get() = latestDepthInches - baselineDepthInches

    /** Whole hours actually spanned by the chosen baseline and latest samples. */
    val spanHours: Int get() = Duration.between(
        baselineAt.toInstant(),
        latestAt.toInstant(),
    ).toHours().toInt()

    /** The render band that [deltaInches] falls into. */
    val trend: SnowTrend get() = TrendDelta.trendOf(deltaInches)
}
