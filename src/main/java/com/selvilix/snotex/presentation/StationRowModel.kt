package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.FreshnessLine
import com.selvilix.snotex.domain.SnowTrend

/**
 * Display-ready row data: text fields are already formatted, and a null field means unknown or
 * absent rather than zero or empty.
 */
data class StationRowModel(
    val stationId: String,
    val name: String,
    val state: String?,
    /** Already-formatted primary readout. */
    val depthLine: String,
    val trend: SnowTrend,
    /** Already-formatted change, or null when unknown. */
    val deltaLabel: String?,
    val freshness: FreshnessLine?,
    /** The air-temperature freshness line, or null when unknown. */
    val temperature: FreshnessLine? = null,
    /** The forecast summary line, or null. */
    val forecast: String? = null,
    /** The point the forecast applies to, or null. */
    val forecastPoint: Coordinates? = null,
)
