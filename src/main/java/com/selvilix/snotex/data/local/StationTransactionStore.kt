/*
 * Persists one pending station transaction (idle, remove or undo) as a JSON record in its own
 * file, converting between domain objects and records. Writing tags each variant with version 1
 * and an operation string. Reading checks that the record's fields fit that operation, then
 * rebuilds the domain object, and any mismatch fails a require check.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.COMPARE_SLOT_COUNT
import com.selvilix.snotex.domain.GroupMembership
import com.selvilix.snotex.domain.IndexedMembership
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.StationEntry
import java.io.File

/**
 * Copies every field of the entry except the station, so the observations can be stored as their
 * own record next to the station record.
 */
private fun StationEntry.toObservations(): StationObservations = StationObservations(
    latest,
    history,
    lastFetchedAt,
    supplemental,
    depthNotReported,
    servedFromStaleCache,
    hourlyHistory,
    hourlyFetchedAt,
    hourlyServedFromStaleCache,
)

private fun StationTransaction.toRecord(): StationTransactionRecord = when (this) {
    StationTransaction.Idle -> StationTransactionRecord(
        version = 1,
        operation = "idle",
    )

    is StationTransaction.Remove -> StationTransactionRecord(
        version = 1,
        operation = "remove",
        stationId = stationId,
    )

    is StationTransaction.Undo -> {
        StationTransactionRecord(
            version = 1,
            operation = "undo",
            stationId = entry.station.id,
            station = entry.station.toRecord(),
            observations = entry.toObservations().toRecord(),
            memberships = memberships.map {
                // Only the group id and index are stored; the place type and place id are rebuilt
                // on read from the transaction's station id.
                TransactionMembership(it.membership.groupId, it.index)
            },
            slots = slots,
        )
    }
}

private fun StationTransactionRecord.toDomain(): StationTransaction {
    // Only version 1 records are accepted; any other version is rejected before the operation is
    // examined.
    require(version == 1)
    if (operation == "idle") {
        // An idle record must carry no station, observations, memberships or slots.
        require(stationId == null && station == null && observations == null)
        require(memberships.isEmpty() && slots.isEmpty())
        return StationTransaction.Idle
    }
    // Every operation other than "idle" must name a station.
    val id = requireNotNull(stationId)
    // An empty or blank id is rejected here, before any operation-specific checks run.
    require(id.isNotBlank())
    return when (operation) {
        "remove" -> {
            // A remove record carries only the station id, with no payload.
            require(station == null && observations == null && memberships.isEmpty() && slots.isEmpty())
            StationTransaction.Remove(id)
        }

        "undo" -> {
            val station = requireNotNull(station).toDomain()
            // The embedded station must be the same one the record names, so a stationId of "a"
            // with a station whose id is "b" is rejected.
            require(station.id == id)
            val observations = requireNotNull(observations).toDomain()
            memberships.forEach {
                require(it.groupId.isNotBlank())
                require(it.index >= 0)
            }
            // Each group may appear only once; two memberships with the same groupId fail this
            // check, even if their indexes differ.
            require(memberships.map { it.groupId }.distinct().size == memberships.size)
            // Each slot must fall within 0 until COMPARE_SLOT_COUNT and appear only once.
            slots.forEach { require(it in 0 until COMPARE_SLOT_COUNT) }
            require(slots.distinct().size == slots.size)
            StationTransaction.Undo(
                entry = StationEntry(
                    station = station,
                    latest = observations.latest,
                    history = observations.history,
                    lastFetchedAt = observations.lastFetchedAt,
                    supplemental = observations.supplemental,
                    depthNotReported = observations.depthNotReported,
                    servedFromStaleCache = observations.servedFromStaleCache,
                    hourlyHistory = observations.hourlyHistory,
                    hourlyFetchedAt = observations.hourlyFetchedAt,
                    hourlyServedFromStaleCache = observations.hourlyServedFromStaleCache,
                ),
                memberships = memberships.map {
                    // Every restored membership is rebuilt as a STATION membership pointing at the
                    // transaction's station id, together with its stored index.
                    IndexedMembership(
                        it.index,
                        GroupMembership(it.groupId, PlaceType.STATION, id),
                    )
                },
                slots = slots,
            )
        }

        else -> throw IllegalArgumentException("Failed requirement.")
    }
}

/**
 * Files the record as station_transaction.v1.json inside dir, and lets RecordStore use the
 * conversions above in both directions.
 */
fun stationTransactionStore(dir: File): DocumentStore<StationTransaction> = RecordStore(
    file = File(dir, "station_transaction.v1.json"),
    serializer = StationTransactionRecord.serializer(),
    toDomain = { it.toDomain() },
    toRecord = { it.toRecord() },
)
