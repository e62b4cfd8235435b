package com.selvilix.snotex.presentation

/** One upcoming NWS hourly period as displayed in the Next-24-Hours block. */
data class Next24Hour(
    val time: String,
    val temperature: String,
    val summary: String?,
    val wind: String?,
    val chance: String?,
)
