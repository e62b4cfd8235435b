package com.selvilix.snotex.domain

import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * A reading value paired with its calendar day and, when known, the observation timestamp and the
 * provider that reported it. [observedAt] and [source] are nullable.
 */
data class DatedReading(
    val value: Double,
    val day: LocalDate,
    val observedAt: OffsetDateTime? = null,
    val source: ReadingSource? = null,
)
