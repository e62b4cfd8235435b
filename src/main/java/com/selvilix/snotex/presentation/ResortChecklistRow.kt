package com.selvilix.snotex.presentation

/**
 * One resort row for the resort checklist. [name] is the resort's name and [location] is kept apart
 * from it; [isMember] drives the checkbox.
 */
data class ResortChecklistRow(
    val resortId: String,
    val name: String,
    val location: String,
    val isMember: Boolean,
)
