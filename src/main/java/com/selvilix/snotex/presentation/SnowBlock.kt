package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.FreshnessLine

/**
 * The snow tile's body once the live window has arrived.
 *
 * [freshness] is a separate annotation rather than part of [rows].
 */
data class SnowBlock(
    val rows: List<DetailRow>,
    val freshness: FreshnessLine?,
    val message: String?,
    val isWarning: Boolean,
)
