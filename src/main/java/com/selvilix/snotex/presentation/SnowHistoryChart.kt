package com.selvilix.snotex.presentation

import java.time.LocalDate

/**
 * Everything the series screen draws, prepared once.
 */
data class SnowHistoryChart(
    val days: List<ChartDay>,
    val axis: DepthAxis,
    val windowTitle: String,
    /** The calendar range the chart was built from. */
    val rangeLabel: String,
    /** The number of readings. */
    val readingCount: Int,
    val missingDays: List<LocalDate>,
    val missingNote: String?,
    /** A plain-language description, so the plot is not the only place the data is read. */
    val description: String,
)
