package com.selvilix.snotex.presentation

/** A fuller reading of one NWS period. */
data class SevenDayDetail(
    /** e.g. "Wednesday · 4pm–12am". */
    val title: String,
    val temperatureLine: String,
    /** NWS's full sentence, shown verbatim, or a fallback when NWS didn't provide one. */
    val description: String,
    /** Wind line, e.g. "Wind SW 15 mph". Null when NWS didn't provide one. */
    val wind: String?,
)
