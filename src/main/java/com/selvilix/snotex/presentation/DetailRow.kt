package com.selvilix.snotex.presentation

/**
 * One presentation row of the detail screen: a label, its value, an optional
 * plain-language note, and whether it is a warning marker.
 */
data class DetailRow(
    val label: String,
    val value: String,
    val note: String? = null,
    val isWarning: Boolean = false,
)
