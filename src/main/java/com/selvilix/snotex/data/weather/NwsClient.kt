package com.selvilix.snotex.data.weather

import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsSevenDayDocument

/** The NWS forecast api: a point's links, then its hourly and seven-day forecasts. Failures throw [NwsException]. */
interface NwsClient {
    suspend fun point(coordinates: Coordinates): NwsPoint

    suspend fun hourlyForecast(point: NwsPoint): NwsForecastDocument

    suspend fun sevenDayForecast(point: NwsPoint): NwsSevenDayDocument
}
