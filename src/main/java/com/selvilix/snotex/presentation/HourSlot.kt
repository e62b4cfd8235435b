package com.selvilix.snotex.presentation

import java.time.ZonedDateTime

/** One hour bucket; null depth = no reading there. */
data class HourSlot(
    val time: ZonedDateTime,
    val depthInches: Double?,
    /** Whether the slot is covered; defaults to covered. */
    val covered: Boolean = true,
)
