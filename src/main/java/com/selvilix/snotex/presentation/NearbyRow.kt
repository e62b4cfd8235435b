package com.selvilix.snotex.presentation

/**
 * One row of the nearby section, already worded for display. [noteIsWarning]
 * tells whether [depthNote] is shown as a warning.
 */
data class NearbyRow(
    val stationId: String,
    val name: String,
    val depth: String,
    val depthNote: String?,
    val noteIsWarning: Boolean,
    val distance: String,
    val isSaved: Boolean,
    val spokenLabel: String,
)
