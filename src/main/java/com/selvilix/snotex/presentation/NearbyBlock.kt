package com.selvilix.snotex.presentation

/**
 * What the nearby section shows: its rows and an optional message, which may be a warning.
 */
data class NearbyBlock(
    val rows: List<NearbyRow>,
    val message: String?,
    val isWarning: Boolean,
)
