package com.selvilix.snotex.domain

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The snow-depth change between two readings a window apart, used to classify the
 * rising/falling/stable trend.
 *
 * @property windowDays the target number of days between the two anchor readings.
 * @property latestDay the date of the most recent reading in the history.
 * @property baselineDay the date of the reading anchoring the window, near the target.
 * @property latestDepthInches the depth at [latestDay].
 * @property baselineDepthInches the depth at [baselineDay].
 */
data class TrendDelta(
  val windowDays: Int,
  val latestDay: LocalDate,
  val baselineDay: LocalDate,
  val latestDepthInches: Double,
  val baselineDepthInches: Double,
) {
  /** The signed depth change across the window; positive means the snowpack is deepening. */
  val deltaInches: Double
    get() = latestDepthInches - baselineDepthInches

  /**
   * The elapsed whole days between [baselineDay] and [latestDay]. May differ from [windowDays]
   * when the baseline anchors a day off the target. Recomputed from the days, not stored.
   */
  val spanDays: Int
    get() = ChronoUnit.DAYS.between(baselineDay, latestDay).toInt()

  /**
   * The short comparison-window label, derived from the real anchor-to-latest [spanDays]
   * (for example `5d`, `7d`) rather than the requested [windowDays].
   */
  val displayWindowTitle: String
    get() = "${spanDays}d"

  /** The directional trend, derived from [deltaInches] via [trendOf]. */
  val trend: SnowTrend
    get() = trendOf(deltaInches)

  companion object {
    /** Changes smaller than this (in inches) read as [SnowTrend.STABLE]. */
    const val STABLE_BAND_INCHES: Double = 0.25

    /**
     * Classifies a raw snow-depth change [deltaInches] into a [SnowTrend]: changes within
     * [STABLE_BAND_INCHES] in either direction read as [SnowTrend.STABLE]; deeper snow reads
     * as [SnowTrend.RISING], shallower as [SnowTrend.FALLING].
     */
    fun trendOf(deltaInches: Double): SnowTrend {
      // The comparison is strict, so a change of exactly 0.25 in falls outside the band: +0.25
      // reads RISING, -0.25 FALLING, and 0.24 reads STABLE.
      if (Math.abs(deltaInches) < STABLE_BAND_INCHES) {
        return SnowTrend.STABLE
      }
      // Values reaching here lie at least 0.25 in from zero, so the sign alone decides between
      // RISING and FALLING.
      if (deltaInches > 0.0) {
        return SnowTrend.RISING
      }
      return SnowTrend.FALLING
    }
  }
}
