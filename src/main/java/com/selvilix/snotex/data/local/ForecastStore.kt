package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsHourlyPeriod
import com.selvilix.snotex.domain.NwsSevenDayDocument
import com.selvilix.snotex.domain.NwsSevenDayPeriod
import java.io.File
import java.time.Instant

/**
 * Every record written carries this number, and the loader rejects a record with any other value.
 */
private const val FORECASTS_SCHEMA_VERSION = 1

/**
 * Hourly documents are converted without runCatching, so one bad hourly entry makes the whole load
 * throw. Seven-day entries that come back null are filtered out before the non-null assertion, so
 * that assertion cannot fail.
 */
internal fun forecastStore(dir: File): DocumentStore<SavedForecasts> = RecordStore(
    file = File(dir, StoreFiles.FORECASTS),
    serializer = ForecastsRecord.serializer(),
    toDomain = { record ->
        require(record.version == FORECASTS_SCHEMA_VERSION) { "Unsupported schema version" }
        SavedForecasts(
            hourly = record.forecasts.mapValues { (_, document) -> document.toDomain() },
            // Seven-day data is best-effort: an entry that fails to load is dropped
            // without affecting the hourly forecasts.
            sevenDay = record.sevenDay.mapValues { (_, document) ->
                runCatching { document.toDomain() }.getOrNull()
            }.filterValues { it != null }.mapValues { (_, document) -> document!! },
        )
    },
    toRecord = { forecasts ->
        ForecastsRecord(
            version = FORECASTS_SCHEMA_VERSION,
            forecasts = forecasts.hourly.mapValues { (_, document) -> document.toRecord() },
            sevenDay = forecasts.sevenDay.mapValues { (_, document) -> document.toRecord() },
        )
    },
)

/**
 * A null issuedAt is saved as null and stays null when loaded back.
 */
private fun NwsForecastDocument.toRecord() = ForecastDocumentRecord(
    fetchedAt = fetchedAt.toString(),
    issuedAt = issuedAt?.toString(),
    timeZoneId = timeZoneId,
    periods = periods.map { it.toRecord() },
)

private fun ForecastDocumentRecord.toDomain(): NwsForecastDocument {
    require(periods.isNotEmpty()) { "A saved forecast has no periods" }
    return NwsForecastDocument(
        periods = periods.map { it.toDomain() },
        fetchedAt = Instant.parse(fetchedAt),
        issuedAt = issuedAt?.let(Instant::parse),
        timeZoneId = timeZoneId,
    )
}

/**
 * startOffsetSeconds is copied as it stands, and no time-zone conversion is applied to start or
 * end.
 */
private fun NwsHourlyPeriod.toRecord() = ForecastPeriodRecord(
    start = start.toString(),
    end = end.toString(),
    startOffsetSeconds = startOffsetSeconds,
    temperature = temperature,
    temperatureUnit = temperatureUnit,
    windSpeed = windSpeed,
    windDirection = windDirection,
    shortForecast = shortForecast,
    precipitationChancePercent = precipitationChancePercent,
    humidityPercent = humidityPercent,
    isDaytime = isDaytime,
)

private fun ForecastPeriodRecord.toDomain() = NwsHourlyPeriod(
    start = Instant.parse(start),
    end = Instant.parse(end),
    temperature = temperature,
    temperatureUnit = temperatureUnit,
    windSpeed = windSpeed,
    windDirection = windDirection,
    shortForecast = shortForecast,
    precipitationChancePercent = precipitationChancePercent,
    humidityPercent = humidityPercent,
    isDaytime = isDaytime,
    startOffsetSeconds = startOffsetSeconds,
)

/**
 * Keeps name and detailedForecast, which hourly periods do not have, and has no humidity field.
 */
private fun NwsSevenDayPeriod.toRecord() = SevenDayPeriodRecord(
    start = start.toString(),
    end = end.toString(),
    name = name,
    isDaytime = isDaytime,
    temperature = temperature,
    temperatureUnit = temperatureUnit,
    shortForecast = shortForecast,
    detailedForecast = detailedForecast,
    windSpeed = windSpeed,
    windDirection = windDirection,
    precipitationChancePercent = precipitationChancePercent,
)

private fun SevenDayPeriodRecord.toDomain() = NwsSevenDayPeriod(
    name = name,
    start = Instant.parse(start),
    end = Instant.parse(end),
    isDaytime = isDaytime,
    temperature = temperature,
    temperatureUnit = temperatureUnit,
    shortForecast = shortForecast,
    detailedForecast = detailedForecast,
    windSpeed = windSpeed,
    windDirection = windDirection,
    precipitationChancePercent = precipitationChancePercent,
)

/**
 * firstOffsetSeconds and timeZoneId are copied as they stand, and a null updatedAt stays null.
 */
private fun NwsSevenDayDocument.toRecord() = SevenDayDocumentRecord(
    fetchedAt = fetchedAt.toString(),
    updatedAt = updatedAt?.toString(),
    timeZoneId = timeZoneId,
    firstOffsetSeconds = firstOffsetSeconds,
    periods = periods.map { it.toRecord() },
)

private fun SevenDayDocumentRecord.toDomain(): NwsSevenDayDocument {
    // A failure here drops only this seven-day entry, because toDomain wraps the conversion in
    // runCatching.
    require(periods.isNotEmpty()) { "A saved seven-day forecast has no periods" }
    // A malformed fetchedAt or period time makes Instant.parse throw here, which also drops only
    // this entry.
    return NwsSevenDayDocument(
        periods = periods.map { it.toDomain() },
        fetchedAt = Instant.parse(fetchedAt),
        updatedAt = updatedAt?.let(Instant::parse),
        timeZoneId = timeZoneId,
        firstOffsetSeconds = firstOffsetSeconds,
    )
}
