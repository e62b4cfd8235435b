/*
 * Builds a record store for nearby snow data that turns a serialized NearbySnowRecord into a
 * NearbySnowCache on load and back on save. The reportsDepth map passes through unchanged in both
 * directions.
 */
package com.selvilix.snotex.data.local

import java.io.File

/** Version written on save; versions 1 and 2 are both accepted on load. */
private const val NEARBY_SCHEMA_VERSION = 2

fun nearbySnowStore(dir: File): DocumentStore<NearbySnowCache> = RecordStore(
    file = File(dir, StoreFiles.NEARBY_SNOW),
    serializer = NearbySnowRecord.serializer(),
    toDomain = { record ->
        require(record.version in 1..2) { "Unsupported schema version" }
        NearbySnowCache(
            stations = record.stations.mapValues { (key, entry) ->
                require(entry.station.id == key) { "A nearby station is filed under another id" }
                // Each pair keeps its map key. Loading throws IllegalArgumentException from
                // require if the version is outside 1..2 or a station's id differs from its key.
                entry.station.toDomain() to entry.observations.toDomain()
            },
            reportsDepth = record.reportsDepth,
        )
    },
    toRecord = { cache ->
        NearbySnowRecord(
            version = NEARBY_SCHEMA_VERSION,
            stations = cache.stations.mapValues { (_, pair) ->
                NearbyStationRecord(pair.first.toRecord(), pair.second.toRecord())
            },
            reportsDepth = cache.reportsDepth,
        )
    },
)
