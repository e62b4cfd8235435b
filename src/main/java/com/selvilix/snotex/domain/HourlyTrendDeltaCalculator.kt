package com.selvilix.snotex.domain

import java.time.Duration
import java.time.Instant

/**
 * Computes a trend over a trailing window from intrahour observations.
 *
 * The latest reading is paired with the earlier reading closest to [windowHours] before it,
 * accepting only readings within half an hour of that anchor. If none is found there, the
 * anchor is shifted by [BASELINE_TOLERANCE_HOURS] earlier, then later. Returns null when no
 * baseline is found.
 */
object HourlyTrendDeltaCalculator {
  /** Hours either side of the window anchor tried when no reading lands near the anchor itself. */
  const val BASELINE_TOLERANCE_HOURS: Int = 1

  private val sameHour = Duration.ofMinutes(30)

  fun delta(
    readings: List<HourlyDepthObservation>,
    windowHours: Int,
  ): HourlyTrendDelta? {
    val latest = readings.maxByOrNull { it.observedAt.toInstant() } ?: return null
    val latestInstant = latest.observedAt.toInstant()
    // A zero or negative window is treated as one hour; e.g. latest 12:00 with window 3 gives
    // anchor 09:00.
    val windowAnchor = latestInstant.minus(Duration.ofHours(windowHours.coerceAtLeast(1).toLong()))

    for (targetOffset in offsets()) {
      val anchor = windowAnchor.plus(Duration.ofHours(targetOffset.toLong()))
      // Strictly before the latest reading, so the latest reading, or another at the same instant,
      // is never its own baseline.
      val baseline = readings
        .filter { it.observedAt.toInstant().isBefore(latestInstant) && near(it.observedAt.toInstant(), anchor) }
        .minByOrNull { Duration.between(it.observedAt.toInstant(), anchor).abs() }
        ?: continue
      // The window is reported as passed in, not as coerced.
      return HourlyTrendDelta(windowHours, latest.observedAt, baseline.observedAt, latest.depthInches, baseline.depthInches)
    }
    return null
  }

  /**
   * Order matters: the exact anchor wins, then one hour earlier, then one hour later; the first
   * offset with any match is used.
   */
  private fun offsets(): List<Int> = listOf(0, -BASELINE_TOLERANCE_HOURS, BASELINE_TOLERANCE_HOURS)

  /**
   * Strict comparison: a reading exactly 30 minutes from the anchor does not count.
   */
  private fun near(a: Instant, b: Instant): Boolean = Duration.between(a, b).abs() < sameHour
}
