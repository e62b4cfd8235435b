package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.StationTransaction
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.PlaceType
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Owns the stored record of a station removal plus the cleanup of group memberships and
 * compare slots for that station.
 */
class StationTransactionManager(
    private val store: DocumentStore<StationTransaction>,
    private val groups: GroupsRepository,
    private val compare: CompareRepository,
    private val io: CoroutineDispatcher,
) {
    /**
     * A missing record means no removal is in progress. An unreadable record throws instead of
     * reading as Idle, so a recorded removal is never silently dropped.
     */
    suspend fun read(): StationTransaction = when (val result = withContext(io) { store.load() }) {
        LoadResult.Absent -> StationTransaction.Idle
        is LoadResult.Loaded -> result.value
        is LoadResult.Unreadable -> throw IOException(
            "Station transaction record is unreadable", result.cause,
        )
    }

    suspend fun write(value: StationTransaction) {
        withContext(io) { store.save(value) }
    }

    /**
     * Loads both collaborators and fails instead of guessing when the Groups or Compare data
     * is unreadable.
     */
    suspend fun preflight() {
        groups.load()
        compare.load()
        // Both loads run before this check, and either unreadable source aborts before any station
        // data is touched.
        if (groups.state.value.unreadable || compare.state.value.unreadable) {
            throw IOException("Group or Compare data is unreadable; station removal was not started")
        }
    }

    /** Strict cleanup of memberships and compare slots for one station. */
    suspend fun clean(stationId: String) {
        groups.load()
        compare.load()
        groups.removePlaceStrict(PlaceType.STATION, stationId)
        compare.removePlaceStrict(ComparePlace(PlaceType.STATION, stationId))
    }

    /** Restores the recorded memberships and compare slots of the station. */
    suspend fun restore(value: StationTransaction.Undo) {
        groups.load()
        // A null result is turned into an IOException, so Compare slots are restored only after
        // the memberships succeed.
        groups.restoreMembershipsChecked(value.memberships)
            ?: throw IOException("Groups are unavailable during station recovery")
        compare.load()
        // Every recorded slot is restored for the same station id held in the undo entry.
        value.slots.forEach { slot ->
            compare.restorePlaceStrict(slot, ComparePlace(PlaceType.STATION, value.entry.station.id))
        }
    }
}
