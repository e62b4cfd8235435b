/*
 * Converts saved resorts between the domain Resort and the serializable ResortRecord, and wires
 * both directions into a RecordStore over one file in the given directory. Reading checks the
 * file's version, validates each resort, then drops repeats by id; writing stamps the current
 * version.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.util.AppLog
import java.io.File

private const val TAG = "ResortsStore"
/**
 * Stamped on every write and required on every read, so a file with any other version is refused
 * rather than loaded.
 */
private const val RESORTS_SCHEMA_VERSION = 1

private fun Resort.toRecord(): ResortRecord =
    ResortRecord(
        id = id,
        name = name,
        state = state,
        country = country,
        baseElevationFeet = baseElevationFeet,
        summitElevationFeet = summitElevationFeet,
        latitude = latitude,
        longitude = longitude,
        websiteUrl = websiteUrl,
        snowConditionsUrl = snowConditionsUrl,
        phoneNumber = phoneNumber,
    )

/**
 * Each require throws IllegalArgumentException, so one resort with a blank id or name, or a
 * coordinate outside valid degrees, fails the whole read; null coordinates pass.
 */
private fun ResortRecord.toDomain(): Resort {
    require(id.isNotBlank()) { "A saved resort has no id" }
    require(name.isNotBlank()) { "A saved resort has no name" }
    require(latitude == null || latitude in -90.0..90.0) { "A latitude is out of range" }
    require(longitude == null || longitude in -180.0..180.0) { "A longitude is out of range" }
    return Resort(
        id = id,
        name = name,
        state = state,
        country = country,
        baseElevationFeet = baseElevationFeet,
        summitElevationFeet = summitElevationFeet,
        latitude = latitude,
        longitude = longitude,
        websiteUrl = websiteUrl,
        snowConditionsUrl = snowConditionsUrl,
        phoneNumber = phoneNumber,
    )
}

/**
 * Storage for the saved resorts, kept as a versioned JSON file in [dir].
 *
 * Resorts repeated by id are dropped when the file is read.
 */
fun savedResortsStore(dir: File): DocumentStore<List<Resort>> =
    RecordStore(
        file = File(dir, StoreFiles.SAVED_RESORTS),
        serializer = SavedResortsRecord.serializer(),
        toDomain = { record ->
            require(record.version == RESORTS_SCHEMA_VERSION) { "Unsupported schema version" }
            val stored = record.resorts.map(ResortRecord::toDomain)
            val distinct = stored.distinctBy { it.id }
            if (distinct.size != stored.size) {
                // distinctBy keeps the first resort for each id; for example, five stored resorts
                // with two repeats log 2 and return three.
                AppLog.w(TAG, "${stored.size - distinct.size} repeated saved resorts were ignored")
            }
            distinct
        },
        toRecord = { resorts ->
            SavedResortsRecord(
                version = RESORTS_SCHEMA_VERSION,
                resorts = resorts.map(Resort::toRecord),
            )
        },
    )
