package com.selvilix.snotex.domain

import java.time.LocalDate

/** One snow-depth sample for a calendar day, in decimal inches (domain unit). */
data class DepthObservation(val day: LocalDate, val depthInches: Double)
