package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * Property names are the stored JSON keys, so renaming one breaks saved files.
 */
@Serializable
internal class ForecastsRecord(
    val version: Int,
    val forecasts: Map<String, ForecastDocumentRecord>,
    // Optional so records saved without seven-day data still load.
    val sevenDay: Map<String, SevenDayDocumentRecord> = emptyMap(),
)
