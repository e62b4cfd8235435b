package com.selvilix.snotex.domain

/** A freshness text plus its tone. */
data class FreshnessLine(
    val text: String,
    val tone: FreshnessTone,
)
