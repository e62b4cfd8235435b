package com.selvilix.snotex.domain

/**
 * The unavailable flag is not derived from depth being null; both are set separately.
 */
data class LatestReadings(
  val depth: LatestDepth?,
  val supplemental: SupplementalReadings,
  /** True when no depth reading is available. */
  val depthUnavailable: Boolean = false,
  /** True when some of the data was served from a stale cache. */
  val servedFromStaleCache: Boolean = false,
)
