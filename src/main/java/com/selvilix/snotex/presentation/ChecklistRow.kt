package com.selvilix.snotex.presentation

/** One station row with its checklist membership. */
data class ChecklistRow(
    val stationId: String,
    val name: String,
    val state: String?,
    val isMember: Boolean,
)
