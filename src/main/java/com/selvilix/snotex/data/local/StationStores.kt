/*
 * Converts stations, per-station observations and catalog snapshots to and from flat serializable
 * records, and builds the three document stores that use these conversions. On the way out, nested
 * optional readings become paired nullable fields, with times written as text. On the way in, each
 * store first checks the document version, then the record checks which fields are paired and
 * rebuilds the domain objects. Any mismatch or unknown text throws, so a single inconsistent
 * station fails the whole read.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.DepthObservation
import com.selvilix.snotex.domain.HourlyDepthObservation
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.SupplementalReadings

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * This is the lowest accepted version for every store and the only one accepted for saved stations
 * and the catalog.
 */
private const val SCHEMA_VERSION = 1

/**
 * The observations document reads versions 1 through 4, so a version 3 document passes here but
 * would fail as a catalog.
 */
private const val OBSERVATIONS_SCHEMA_VERSION = 4

// Accepts any document version from the first schema up to and including `newest`.
private fun requireReadableVersion(version: Int, newest: Int = SCHEMA_VERSION) {
    // With newest at 4, a version of 0 or 5 throws IllegalArgumentException.
    require(version in SCHEMA_VERSION..newest) { "Unsupported schema version" }
}

/**
 * Arguments are passed by position, so both constructors must keep the same field order; swapping
 * two fields of the same type would still compile.
 */
internal fun Station.toRecord() = StationRecord(id, name, state, elevationFeet, latitude, longitude, network, timeZoneId)
internal fun StationRecord.toDomain() = Station(id, name, state, elevationFeet, latitude, longitude, network, timeZoneId)

/**
 * These texts must match those accepted by readSource so that a stored source reads back.
 */
private fun ReadingSource.sourceText() = when (this) {
    ReadingSource.HOURLY -> "hourly"
    ReadingSource.DAILY -> "daily"
}

/** Stored times keep their offset, written as ISO offset date-time text. */
private fun OffsetDateTime.storeText() = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * Flattens the nested readings into nullable fields. supplementalFetched keeps whether
 * supplemental existed, because all-null fields alone cannot tell fetched-but-empty from never
 * fetched. The unavailable flags fall back to false when there is no supplemental.
 */
internal fun StationObservations.toRecord() = StationObservationsRecord(
    latestDepthInches = latest?.depthInches,
    latestObservedOn = latest?.observedOn?.toString(),
    history = history.map { ObservationRecord(it.day.toString(), it.depthInches) },
    lastFetchedAt = lastFetchedAt?.toString(),
    supplementalFetched = supplemental != null,
    sweInches = supplemental?.sweInches?.value,
    sweDay = supplemental?.sweInches?.day?.toString(),
    temperatureFahrenheit = supplemental?.temperatureFahrenheit?.value,
    temperatureDay = supplemental?.temperatureFahrenheit?.day?.toString(),
    depthNotReported = depthNotReported,
    latestObservedAt = latest?.observedAt?.storeText(),
    latestSource = latest?.source?.sourceText(),
    sweObservedAt = supplemental?.sweInches?.observedAt?.storeText(),
    sweSource = supplemental?.sweInches?.source?.sourceText(),
    sweUnavailable = supplemental?.sweUnavailable ?: false,
    temperatureObservedAt = supplemental?.temperatureFahrenheit?.observedAt?.storeText(),
    temperatureSource = supplemental?.temperatureFahrenheit?.source?.sourceText(),
    temperatureUnavailable = supplemental?.temperatureUnavailable ?: false,
    servedFromStaleCache = servedFromStaleCache,
    hourly = hourlyHistory.map { HourlyObservationRecord(it.observedAt.storeText(), it.depthInches) },
    hourlyFetchedAt = hourlyFetchedAt?.toString(),
    hourlyServedFromStaleCache = hourlyServedFromStaleCache,
)

/**
 * Any other text throws, which fails the read of the whole document.
 */
private fun String.readSource(): ReadingSource = when (this) {
    "hourly" -> ReadingSource.HOURLY
    "daily" -> ReadingSource.DAILY
    else -> throw IllegalArgumentException("Unknown reading source")
}

/**
 * Reverses toRecord and rejects records that toRecord could not have produced.
 */
internal fun StationObservationsRecord.toDomain(): StationObservations {
    // For example, a depth of 30.0 with no day throws.
    require((latestDepthInches == null) == (latestObservedOn == null)) { "A latest depth needs its observation day" }
    // depthNotReported may be true only when supplementalFetched is also true.
    require(!depthNotReported || supplementalFetched) { "A reported absence of depth needs a fetched answer" }
    // A measurement time or source without a depth is rejected.
    require(latestDepthInches != null || (latestObservedAt == null && latestSource == null)) { "A latest time needs its reading" }
    // checkNotNull on the day cannot fail, because the first check pairs the day with the depth;
    // malformed date or time text still throws from parse.
    return StationObservations(
        latest = latestDepthInches?.let { inches ->
            LatestDepth(
                depthInches = inches,
                observedOn = LocalDate.parse(checkNotNull(latestObservedOn)),
                observedAt = latestObservedAt?.let(OffsetDateTime::parse),
                source = latestSource?.readSource(),
            )
        },
        history = history.map { DepthObservation(LocalDate.parse(it.day), it.depthInches) },
        lastFetchedAt = lastFetchedAt?.let(Instant::parse),
        supplemental = supplementalOrNull(),
        depthNotReported = depthNotReported,
        servedFromStaleCache = servedFromStaleCache,
        hourlyHistory = hourly.map { HourlyDepthObservation(OffsetDateTime.parse(it.observedAt), it.depthInches) },
        hourlyFetchedAt = hourlyFetchedAt?.let(Instant::parse),
        hourlyServedFromStaleCache = hourlyServedFromStaleCache,
    )
}

// All-defaults means was fetched and had nothing to report, which is not the same thing as a document that never answered the question.
private fun StationObservationsRecord.supplementalOrNull(): SupplementalReadings? {
    // True only when every supplemental field holds its default value.
    val nothingReported = sweInches == null && sweDay == null &&
        temperatureFahrenheit == null && temperatureDay == null &&
        sweObservedAt == null && sweSource == null &&
        temperatureObservedAt == null && temperatureSource == null &&
        !sweUnavailable && !temperatureUnavailable
    // Without the fetched flag, any set supplemental field rejects the record, and null means the
    // question was never answered.
    if (!supplementalFetched) {
        require(nothingReported) { "Supplemental readings need their fetched flag" }
        return null
    }
    // With the flag set and every field at its default, this yields both readings null and both
    // flags false.
    return SupplementalReadings(
        sweInches = datedReading(sweInches, sweDay, sweObservedAt, sweSource),
        temperatureFahrenheit = datedReading(temperatureFahrenheit, temperatureDay, temperatureObservedAt, temperatureSource),
        sweUnavailable = sweUnavailable,
        temperatureUnavailable = temperatureUnavailable,
    )
}

/**
 * Applies the same pairing rules as the latest depth, once for each reading.
 */
private fun datedReading(value: Double?, day: String?, observedAt: String?, source: String?): DatedReading? {
    require((value == null) == (day == null)) { "A reading needs its observation day" }
    // A measurement time or source without a value is rejected.
    require(value != null || (observedAt == null && source == null)) { "A reading's time needs its reading" }
    // For example, a value of 12.5 with no day fails the first check, and a null value with source
    // text fails the second.
    return value?.let { DatedReading(it, LocalDate.parse(checkNotNull(day)), observedAt?.let(OffsetDateTime::parse), source?.readSource()) }
}

/**
 * Reading accepts only version 1 and maps each stored station back to the domain.
 */
internal fun savedStationsStore(dir: File): DocumentStore<List<Station>> = RecordStore(
    file = File(dir, StoreFiles.SAVED_STATIONS),
    serializer = SavedStationsRecord.serializer(),
    toDomain = { requireReadableVersion(it.version); it.stations.map(StationRecord::toDomain) },
    toRecord = { stations -> SavedStationsRecord(stations = stations.map(Station::toRecord)) },
)

internal fun observationCacheStore(dir: File): DocumentStore<Map<String, StationObservations>> = RecordStore(
    file = File(dir, StoreFiles.OBSERVATIONS),
    serializer = ObservationsRecord.serializer(),
    toDomain = {
        requireReadableVersion(it.version, OBSERVATIONS_SCHEMA_VERSION)
        it.stations.mapValues { (_, observations) -> observations.toDomain() }
    },
    toRecord = { cache -> ObservationsRecord(stations = cache.mapValues { (_, observations) -> observations.toRecord() }) },
)

/**
 * storedAt round-trips through Instant text, and Instant.parse throws on malformed text.
 */
internal fun catalogCacheStore(dir: File): DocumentStore<CatalogSnapshot> = RecordStore(
    file = File(dir, StoreFiles.CATALOG),
    serializer = CatalogRecord.serializer(),
    toDomain = {
        requireReadableVersion(it.version)
        CatalogSnapshot(storedAt = Instant.parse(it.storedAt), stations = it.stations.map(StationRecord::toDomain))
    },
    toRecord = { snapshot -> CatalogRecord(storedAt = snapshot.storedAt.toString(), stations = snapshot.stations.map { it.toRecord() }) },
)
