package com.selvilix.snotex.domain

import java.time.LocalDate

/**
 * Derives a station's snow-depth change over a trailing window from its raw dated history.
 *
 * The anchor readings are the most recent one and the one `windowDays` before it, widened by a
 * tolerance of one day so a history with minor gaps still reports a comparison: the target day is
 * tried first, then the day before it, then the day after it.
 */
object TrendDeltaCalculator {
  /** The default look-back in days. */
  const val DEFAULT_WINDOW_DAYS = 7

  /**
   * Days the resolved baseline may differ from the window's target date by when the history has gaps.
   */
  const val BASELINE_TOLERANCE_DAYS = 1

  /**
   * Computes the depth delta over [windowDays] (minimum 1) from [history]. Multiple readings
   * on the same day collapse to a single value per day — the last one in [history] order wins.
   * Returns `null` when [history] is empty or no reading strictly before the latest day exists
   * at the target date or one day either side of it.
   */
  fun delta(
    history: List<DepthObservation>,
    windowDays: Int = DEFAULT_WINDOW_DAYS,
  ): TrendDelta? {
    val window = maxOf(1, windowDays)
    val byDay = HashMap<LocalDate, DepthObservation>()
    for (sample in history) {
      // A later sample for the same day overwrites an earlier one, so history order picks the
      // survivor.
      byDay[sample.day] = sample
    }
    val latestDay = byDay.keys.maxOrNull() ?: return null
    val latest = byDay.getValue(latestDay)
    // With a 7-day window the candidates are 7, 8, then 6 days before the latest day, and the
    // first one present wins.
    val targetDay = latestDay.minusDays(window.toLong())
    // Anchor at the target date or, within a one-day gap tolerance, one day before or after it.
    for (offset in listOf(0, -BASELINE_TOLERANCE_DAYS, BASELINE_TOLERANCE_DAYS)) {
      val baselineDay = targetDay.plusDays(offset.toLong())
      // With a 1-day window the +1 offset lands on the latest day itself, so skipping it keeps the
      // baseline strictly earlier.
      if (baselineDay >= latestDay) continue
      val baseline = byDay[baselineDay] ?: continue
      return TrendDelta(
        windowDays = window,
        latestDay = latestDay,
        baselineDay = baselineDay,
        latestDepthInches = latest.depthInches,
        baselineDepthInches = baseline.depthInches,
      )
    }
    return null
  }
}
