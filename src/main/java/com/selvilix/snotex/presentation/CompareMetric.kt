package com.selvilix.snotex.presentation

/** One comparison row: a label, the value, an optional note, and a spoken line for screen readers. */
data class CompareMetric(
    val label: String,
    val value: String,
    val note: String?,
    val spoken: String,
)
