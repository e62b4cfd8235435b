package com.selvilix.snotex.domain

import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * Latest snow depth for a station. The observation time and source are optional.
 */
data class LatestDepth(
  val depthInches: Double,
  val observedOn: LocalDate,
  val observedAt: OffsetDateTime? = null,
  val source: ReadingSource? = null,
)
