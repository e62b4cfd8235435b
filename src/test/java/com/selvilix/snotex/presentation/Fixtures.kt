/*
 * Shared fixtures for the presentation tests: a fixed instant and clock, the Denver zone and US
 * locale, one Colorado station with its forecast link, a fresh station entry, an hourly forecast
 * whose only period covers now, the Vail resort and a nearby-station pairing. Tests copy these and
 * change one field to set up each case.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.NearbyStation
import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsHourlyPeriod
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.StationEntry
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

// Shared inputs: Wednesday 2025-03-12, 12:00 PM MDT, at a Colorado station.

internal val NOW: Instant = Instant.parse("2025-03-12T18:00:00Z")
/**
 * Fixed at NOW with a UTC zone, so results never move with the real time.
 */
internal val CLOCK: Clock = Clock.fixed(NOW, ZoneOffset.UTC)
internal val DENVER: ZoneId = ZoneId.of("America/Denver")
internal val US: Locale = Locale.US

internal val STATION = Station("1000:CO:SNTL", "Berthoud Summit", "CO", 11300.0, 39.8, -105.78, "SNTL", "America/Denver")
/**
 * The link carries the station's own coordinates, 39.8 and -105.78.
 */
internal val NWS_LINK =
    ResortLink("Open NWS forecast", "weather.gov", "https://forecast.weather.gov/MapClick.php?lat=39.8&lon=-105.78")

/**
 * Day of the month in March 2025.
 */
internal fun day(d: Int): LocalDate = LocalDate.of(2025, 3, d)

/** A Mountain Daylight Time wall-clock time, e.g. "2025-03-12T08:00". */
internal fun mdt(local: String): OffsetDateTime = OffsetDateTime.parse("$local-06:00")

/** 42 in observed hourly at 8:00 AM today, up 5.5 in from a week ago. */
internal val FRESH = StationEntry(
    station = STATION,
    latest = LatestDepth(42.0, day(12), mdt("2025-03-12T08:00"), ReadingSource.HOURLY),
    history = listOf(DepthObservation(day(5), 36.5), DepthObservation(day(12), 42.0)),
)

/** The NWS hour covering now (12-1 PM MDT). */
internal val CURRENT_HOUR = NwsHourlyPeriod(
    start = NOW, end = NOW.plus(Duration.ofHours(1)), temperature = 27, temperatureUnit = "F",
    windSpeed = "10 mph", windDirection = "NW", shortForecast = "Light Snow",
    precipitationChancePercent = 60, humidityPercent = 80, isDaytime = true, startOffsetSeconds = -21600,
)

/** Issued 2 hours ago (10:00 AM MDT), downloaded 10 minutes ago (11:50 AM MDT). */
internal val HOURLY_DOC = NwsForecastDocument(
    periods = listOf(CURRENT_HOUR),
    fetchedAt = NOW.minus(Duration.ofMinutes(10)),
    issuedAt = NOW.minus(Duration.ofHours(2)),
    timeZoneId = "America/Denver",
)

/**
 * Its id keys the resort slot and the snapshot map in the compare tests, where it shows as "Vail"
 * and "CO, US".
 */
internal val VAIL = Resort(
    id = "vail_co", name = "Vail", state = "CO", country = "US",
    baseElevationFeet = 8120.0, summitElevationFeet = 11570.0, latitude = 39.6061, longitude = -106.355,
)
/**
 * Berthoud Summit at 4.6, which the compare tiles show as 5 mi.
 */
internal val NEARBY = NearbyStation(STATION, 4.6)
