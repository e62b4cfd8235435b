package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsSevenDayDocument

/** The saved hourly and seven-day forecast documents, each keyed by a string. */
data class SavedForecasts(
    val hourly: Map<String, NwsForecastDocument> = emptyMap(),
    val sevenDay: Map<String, NwsSevenDayDocument> = emptyMap(),
)
