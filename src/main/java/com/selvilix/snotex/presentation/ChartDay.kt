/*
 * Snow depth in inches for one calendar day, which may be null.
 */
package com.selvilix.snotex.presentation

import java.time.LocalDate

data class ChartDay(
    val day: LocalDate,
    val depthInches: Double?,
)
