package com.selvilix.snotex.data.api

import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.LatestReadings
import com.selvilix.snotex.domain.Station

/**
 * Read-side access to snow-station data.
 */
interface SnowDataSource {
    /**
     * Up to [days] daily snow-depth observations for [station].
     */
    suspend fun depthHistory(station: Station, days: Int): List<DepthObservation>

    /**
     * Up to [hours] hourly snow-depth readings for [station].
     */
    @Throws(SnowDataException::class)
    suspend fun hourlyDepthHistory(station: Station, hours: Int): HourlyDepthResult

    /**
     * Newest readings for [station].
     */
    suspend fun latestReadings(station: Station): LatestReadings

    /**
     * The full catalog of stations.
     */
    suspend fun stations(): List<Station>
}
