package com.selvilix.snotex.data.api

import java.time.LocalDate

/** The snow-station web service, one call per route. Failures throw [SnowDataException]. */
interface AxysWeatherClient {
    suspend fun stations(): StationCatalogDto

    suspend fun latest(canonicalId: String): LatestDto

    suspend fun observations(canonicalId: String, elementCode: String, start: LocalDate, end: LocalDate): ObservationSeriesDto

    suspend fun hourlyObservations(canonicalId: String, elementCode: String, hours: Int): HourlySeriesDto

    companion object {
        /** The service serves 1 to 744 hours (31 days) of hourly history. */
        private const val MIN_HOURLY_HOURS = 1
        private const val MAX_HOURLY_HOURS = 744

        fun clampedHourlyHours(hours: Int): Int = hours.coerceIn(MIN_HOURLY_HOURS, MAX_HOURLY_HOURS)
    }
}
