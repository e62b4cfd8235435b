package com.selvilix.snotex.data.api

import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.HourlyDepthObservation
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.LatestReadings
import com.selvilix.snotex.domain.MalformedStationIdException
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.StationId
import com.selvilix.snotex.domain.SupplementalReadings
import com.selvilix.snotex.domain.Units
import com.selvilix.snotex.domain.zoneIdOrNull
import com.selvilix.snotex.util.AppLog

import java.time.Clock
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlin.math.max

/**
 * [SnowDataSource] backed by [AxysWeatherClient].
 *
 * Responsibilities:
 * - DTO -> domain mapping: snow-depth millimeters -> inches, ISO date -> [java.time.LocalDate].
 * - `missing` and `unavailable` sources -> no reading (a normal render, not an
 *   error); `unavailable` is additionally reported per element.
 * - station-timezone day windows for history: the window ends on the
 *   station-local today and starts the requested days plus a reporting-lag
 *   allowance earlier. The clock is injected so the derivation is testable.
 * - a `route_not_found` answer for the hourly route degrades via
 *   [HourlyDepthResult.RouteUnavailable] instead of surfacing an error.
 * - accepted-metadata checks: a depth unit other than `mm` is treated as
 *   malformed rather than silently mis-scaled; supplemental readings with an
 *   unexpected unit are ignored.
 *
 * A station without a usable time zone falls back to the injected clock's zone.
 */
class AxysWeatherSnowSource(
    private val client: AxysWeatherClient,
    private val clock: Clock = Clock.systemDefaultZone(),
) : SnowDataSource {

    override suspend fun stations(): List<Station> {
        val dtos = client.stations().stations
        val mapped = dtos.mapNotNull { dto ->
            val triplet = try {
                StationId.tripletFromCanonical(dto.stationId)
            } catch (cause: MalformedStationIdException) {
                return@mapNotNull null
            }
            Station(
                id = triplet,
                name = dto.name,
                state = dto.stateCode,
                elevationFeet = dto.elevationMeters?.let { Units.feetFromMeters(it) },
                latitude = dto.latitude,
                longitude = dto.longitude,
                network = dto.network,
                timeZoneId = dto.timezone,
            )
        }
        // mapNotNull only drops entries whose id fails to parse, so this difference counts exactly
        // those.
        val dropped = dtos.size - mapped.size
        if (dropped > 0) {
            // Logs a count only, not the raw station ids.
            AppLog.w(TAG, "Skipped $dropped catalog entries with a malformed station id")
        }
        return mapped
    }

    override suspend fun latestReadings(station: Station): LatestReadings {
        val dto = client.latest(canonicalId(station))
        val supplemental = SupplementalReadings(
            sweInches = supplementalReading(
                name = "SWE",
                reading = dto.swe,
                expectedUnit = ACCEPTED_SWE_UNIT,
                convert = { Units.inchesFromMillimeters(it) },
            ),
            temperatureFahrenheit = supplementalReading(
                name = "temperature",
                reading = dto.temperature,
                expectedUnit = ACCEPTED_TEMPERATURE_UNIT,
                convert = { Units.fahrenheitFromCelsius(it) },
            ),
            sweUnavailable = isUnavailable(dto.swe),
            temperatureUnavailable = isUnavailable(dto.temperature),
        )
        val servedFromStaleCache = isStaleCache(dto.cache, dto.warnings)
        return LatestReadings(
            depth = depthReading(dto.snowDepth),
            supplemental = supplemental,
            depthUnavailable = isUnavailable(dto.snowDepth),
            servedFromStaleCache = servedFromStaleCache,
        )
    }

    private fun depthReading(reading: ReadingDto?): LatestDepth? {
        // Readings marked missing or unavailable, or carrying no value, yield no depth before the
        // date or unit are looked at. So an odd unit on such a reading never throws.
        val value = reading?.let(::measuredValue) ?: return null
        val rawDate = reading.date
        if (rawDate == null) {
            AppLog.w(TAG, "Ignored a snow-depth value that came without its observation day")
            return null
        }
        // Any unit other than millimeters is a contract change, not a number to guess at.
        requireMillimeters(reading.unit)
        return LatestDepth(
            depthInches = Units.inchesFromMillimeters(value),
            observedOn = parseDay(rawDate),
            observedAt = instantOf("snow depth", reading.observedAt),
            source = sourceOf(reading.source),
        )
    }

    private fun supplementalReading(
        name: String,
        reading: ReadingDto?,
        expectedUnit: String,
        convert: (Double) -> Double,
    ): DatedReading? {
        val value = reading?.let(::measuredValue) ?: return null
        val rawDate = reading.date ?: return null
        val unit = reading.unit
        // A null unit is taken as the expected one. The comparison ignores case, so "MM" and
        // "degc" pass.
        if (unit != null && !unit.equals(expectedUnit, ignoreCase = true)) {
            AppLog.w(TAG, "Ignored the $name reading: unexpected unit")
            return null
        }
        // A bad date drops only this supplemental reading, and the rest of the latest response
        // still renders.
        val date = try {
            LocalDate.parse(rawDate)
        } catch (cause: DateTimeParseException) {
            AppLog.w(TAG, "Ignored the $name reading: unreadable date", cause)
            return null
        }
        return DatedReading(convert(value), date, instantOf(name, reading.observedAt), sourceOf(reading.source))
    }

    // Either the `stale` cache marker or the explicit served_from_stale_cache
    // warning marks a response as served from a stale cache.
    private fun isStaleCache(cache: String?, warnings: List<String>?): Boolean =
        cache.equals(CACHE_STALE, ignoreCase = true) || warnings.orEmpty().any { it == WARNING_STALE_CACHE }

    /**
     * The value is dropped for both markers. Only `unavailable` is also flagged per element by
     * isUnavailable.
     */
    private fun measuredValue(reading: ReadingDto): Double? =
        if (reading.source.equals(SOURCE_MISSING, ignoreCase = true) ||
            reading.source.equals(SOURCE_UNAVAILABLE, ignoreCase = true)
        ) null
        else reading.value

    /**
     * A null reading or a null source gives false, since the nullable equals only matches a
     * non-null string.
     */
    private fun isUnavailable(reading: ReadingDto?): Boolean =
        reading?.source.equals(SOURCE_UNAVAILABLE, ignoreCase = true)

    // Unknown source values read as no label rather than a wrong one.
    private fun sourceOf(raw: String?): ReadingSource? =
        when (raw?.lowercase()) {
            SOURCE_HOURLY -> ReadingSource.HOURLY
            SOURCE_DAILY -> ReadingSource.DAILY
            else -> null
        }

    // Reading times keep their offset. A malformed value degrades to a null
    // time instead of failing the reading; the raw value never enters logs.
    private fun instantOf(name: String, raw: String?): OffsetDateTime? {
        if (raw == null) return null
        return try {
            OffsetDateTime.parse(raw)
        } catch (cause: DateTimeParseException) {
            AppLog.w(TAG, "Ignored the $name reading's time: not an ISO 8601 instant with an offset", cause)
            null
        }
    }

    override suspend fun depthHistory(station: Station, days: Int): List<DepthObservation> {
        val id = canonicalId(station)
        val zone = zoneOf(station)
        // The window ends on the station-local today and reaches back the
        // requested number of days (at least one) plus the reporting-lag allowance.
        val windowEnd = LocalDate.now(clock.withZone(zone))
        val historicalDays = max(1, days).toLong()
        // Example: with days = 7 and an allowance of 2, a station-local today of the 10th gives a
        // window from the 1st to the 10th. A days value of zero or less counts as 1, so that
        // window would start on the 7th.
        val windowStart = windowEnd.minusDays(historicalDays + REPORTING_LAG_ALLOWANCE_DAYS)
        val response = client.observations(id, ELEMENT_SNOW_DEPTH, windowStart, windowEnd)
        requireMillimeters(response.unit)
        return response.observations
            .mapNotNull { row ->
                requireMillimeters(row.unit)
                val value = row.value ?: return@mapNotNull null
                // parseDay throws MALFORMED on an unreadable row date, failing the whole history.
                DepthObservation(parseDay(row.date), Units.inchesFromMillimeters(value))
            }
            .sortedBy { it.day }
    }

    override suspend fun hourlyDepthHistory(station: Station, hours: Int): HourlyDepthResult {
        val response = try {
            // canonicalId sits inside the try, but its MALFORMED error is rethrown below because
            // only ROUTE_NOT_FOUND degrades.
            val id = canonicalId(station)
            client.hourlyObservations(id, ELEMENT_SNOW_DEPTH, AxysWeatherClient.clampedHourlyHours(hours))
        } catch (cause: SnowDataException) {
            // A missing hourly route is not an error to surface; daily data is used instead.
            if (cause.kind == SnowDataException.Kind.ROUTE_NOT_FOUND) {
                AppLog.w(TAG, "Corvane has no hourly route; hourly history is unavailable and daily data is used")
                return HourlyDepthResult.RouteUnavailable
            }
            throw cause
        }
        requireMillimeters(response.unit)
        val readings = response.observations
            .mapNotNull { row ->
                requireMillimeters(row.unit)
                val value = row.value ?: return@mapNotNull null
                // Rows without a readable time are dropped.
                val observedAt = instantOf("hourly snow depth", row.observedAt) ?: return@mapNotNull null
                HourlyDepthObservation(observedAt, Units.inchesFromMillimeters(value))
            }
            .sortedBy { it.observedAt.toInstant() }
        return HourlyDepthResult.Readings(
            readings = readings,
            servedFromStaleCache = isStaleCache(response.cache, response.warnings),
        )
    }

    private fun canonicalId(station: Station): String =
        try {
            StationId.canonicalFromTriplet(station.id)
        } catch (cause: MalformedStationIdException) {
            throw SnowDataException(SnowDataException.Kind.MALFORMED, "Stored station id is malformed", cause = cause)
        }

    private fun zoneOf(station: Station): ZoneId =
        station.zoneIdOrNull() ?: run {
            // The fallback only decides the history window's "today".
            AppLog.w(TAG, "History window used the fallback time zone for a station without a usable zone")
            // The clock's zone defaults to the system zone when no clock is injected.
            clock.zone
        }

    private fun requireMillimeters(unit: String?) {
        // Shared by latest, daily and hourly depth. The match ignores case.
        if (unit != null && !unit.equals(ACCEPTED_DEPTH_UNIT, ignoreCase = true)) {
            throw SnowDataException(SnowDataException.Kind.MALFORMED, "Unexpected depth unit \"$unit\"")
        }
    }

    private fun parseDay(raw: String): LocalDate =
        try {
            LocalDate.parse(raw)
        } catch (cause: DateTimeParseException) {
            throw SnowDataException(SnowDataException.Kind.MALFORMED, "Unreadable observation date", cause = cause)
        }

    companion object {
        private const val TAG = "SnowSource"

        private const val ELEMENT_SNOW_DEPTH = "SNWD"
        private const val SOURCE_UNAVAILABLE = "unavailable"
        private const val SOURCE_MISSING = "missing"
        private const val SOURCE_HOURLY = "hourly"
        private const val SOURCE_DAILY = "daily"
        private const val CACHE_STALE = "stale"
        private const val WARNING_STALE_CACHE = "served_from_stale_cache"
        private const val ACCEPTED_DEPTH_UNIT = "mm"
        private const val ACCEPTED_SWE_UNIT = "mm"
        private const val ACCEPTED_TEMPERATURE_UNIT = "degC"

        /**
         * Extra days added before the history window so that rows reported
         * late are still retrieved.
         */
        const val REPORTING_LAG_ALLOWANCE_DAYS = 2
    }
}
