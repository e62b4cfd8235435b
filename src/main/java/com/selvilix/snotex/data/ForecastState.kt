package com.selvilix.snotex.data

/**
 * Saved-forecast state. The separate [hasLoaded] flag distinguishes
 * "not yet known" from "known to be empty".
 */
data class ForecastState(
    val hasLoaded: Boolean = false,
    val entries: Map<String, ForecastEntry> = emptyMap(),
)
