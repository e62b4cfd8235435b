package com.selvilix.snotex.presentation

/** One compact slice of a NWS day, such as Day or Night. */
data class SevenDayPart(
    val title: String,
    /** Forecast value in NWS's own unit. "—" when NWS didn't provide one. */
    val temperature: String,
    /** NWS's short wording, shown verbatim. */
    val summary: String?,
    /** NWS's probability, e.g. "60%". Null when NWS didn't provide one. */
    val chance: String?,
)
