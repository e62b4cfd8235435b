package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.COMPARE_SLOT_COUNT
import com.selvilix.snotex.domain.CompareAssignment
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.PlaceType
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Compare slots repository. Once bound to a station owner, mutations run under
 * that owner's station lock and then under this repository's own lock.
 *
 * Every write runs in a NonCancellable section that saves the document,
 * publishes state and advances the per-slot user-edit counters, which are
 * later checked before a map Undo restores a place.
 */
class CompareRepository(
    private val store: DocumentStore<CompareSlots>,
    private val isSaved: (String) -> Boolean,
    private val isResortSaved: (String) -> Boolean = { false },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    // Bound once after construction; rebinding to another owner fails.
    @Volatile
    private var stationOwner: SnowRepository? = null

    private val mutableState = MutableStateFlow(CompareState())
    val state: StateFlow<CompareState> = mutableState.asStateFlow()

    // Compare has its nested lock even when a station is not involved.
    private val mutex = Mutex()
    // Per-slot counters of user edits, compared against snapshots before an Undo.
    private val userEdits = LongArray(COMPARE_SLOT_COUNT)

    /** Bind the station owner whose lock guards Compare mutations; fails if another owner is bound. */
    internal fun bindStationOwner(owner: SnowRepository) {
        val existing = stationOwner
        // Binding the same owner again is allowed; only a different owner fails.
        check(existing == null || existing === owner) {
            "Compare repository is already bound to another station owner"
        }
        stationOwner = owner
    }

    suspend fun load() {
        // This always re-reads and replaces the published state, even when already loaded.
        mutex.withLock { readFromDisk() }
    }

    suspend fun loadIfNeeded() = mutex.withLock {
        // The check runs under the mutex, so concurrent callers read the disk only once.
        if (!mutableState.value.hasLoaded) readFromDisk()
    }

    private suspend fun readFromDisk() {
        val published = when (val result = withContext(io) { store.load() }) {
            is LoadResult.Loaded -> CompareState(hasLoaded = true, slots = result.value)
            LoadResult.Absent -> CompareState(hasLoaded = true)
            is LoadResult.Unreadable -> CompareState(hasLoaded = true, unreadable = true)
        }
        mutableState.value = published
    }

    /** Assign a saved station to one slot. */
    suspend fun assign(slot: Int, stationId: String): CompareAssign =
        assign(slot, ComparePlace(PlaceType.STATION, stationId))

    /** Assign a saved place (station or resort) to one bounded slot. */
    suspend fun assign(slot: Int, place: ComparePlace): CompareAssign {
        // The station lock is taken before this repository's mutex. Without a bound owner, only
        // the mutex guards the mutation.
        val owner = stationOwner ?: return assignLocked(slot, place)
        return owner.withStationLock { assignLocked(slot, place) }
    }

    private suspend fun assignLocked(slot: Int, place: ComparePlace): CompareAssign =
        mutex.withLock {
            // The save, state update and counter bump are not split by cancellation.
            withContext(NonCancellable) {
                try {
                    editLocked(CompareAssign.Unavailable) { current ->
                        val outcome: Edit<CompareAssign> = when {
                            slot !in current.stationIds.indices -> Edit(current, CompareAssign.NoSuchSlot)
                            !isSaved(place) -> Edit(current, CompareAssign.NotSaved)
                            else -> when (val result = current.assign(slot, place)) {
                            is CompareAssignment.Assigned ->
                                Edit(result.slots, CompareAssign.Assigned)
                            CompareAssignment.AlreadyThere ->
                                Edit(current, CompareAssign.AlreadyThere)
                            is CompareAssignment.InUse ->
                                Edit(current, CompareAssign.InUse(result.slot))
                            CompareAssignment.NoSuchSlot ->
                                Edit(current, CompareAssign.NoSuchSlot)
                        }
                        }
                        outcome
                    }
                } catch (cause: IOException) {
                    // Count the attempted change as a user edit even when the save fails.
                    if (slot in userEdits.indices) userEdits[slot]++
                    throw cause
                }.also {
                    // Only Assigned and AlreadyThere advance the counter. NotSaved, InUse,
                    // NoSuchSlot and Unavailable leave pending Undo snapshots valid.
                    if (it == CompareAssign.Assigned || it == CompareAssign.AlreadyThere) {
                        userEdits[slot]++
                    }
                }
            }
        }

    suspend fun clear(slot: Int): Boolean {
        val owner = stationOwner ?: return clearLocked(slot)
        return owner.withStationLock { clearLocked(slot) }
    }

    private suspend fun clearLocked(slot: Int): Boolean = mutex.withLock {
        withContext(NonCancellable) {
            val current = mutableState.value
            // This is computed from the state before the edit, because a failed save reloads state
            // in the catch. Clearing an already empty slot still counts as a user edit.
            val willTouchSlot =
                current.hasLoaded && !current.unreadable && slot in current.slots.stationIds.indices
            try {
                editLocked(false) { current ->
                    val updated = current.cleared(slot)
                    Edit(updated, updated != current)
                }
            } catch (cause: IOException) {
                // The clear counts as a user edit even though the caller observes failure.
                if (willTouchSlot) userEdits[slot]++
                throw cause
            }.also {
                if (willTouchSlot) userEdits[slot]++
            }
        }
    }

    /** Snapshot the user-edit counters of [slots] under the Compare lock. */
    internal suspend fun userEditVersions(slots: List<Int>): Map<Int, Long> = mutex.withLock {
        // A slot outside 0..3 throws an index error.
        slots.associateWith { userEdits[it] }
    }

    /** Restore [place] at [slot] unless that slot was edited since [version].
     * `null` means Compare is not loaded or is unreadable. */
    internal suspend fun restorePlaceIfUnedited(
        slot: Int,
        place: ComparePlace,
        version: Long,
    ): Boolean? = mutex.withLock {
        val current = mutableState.value
        when {
            !current.hasLoaded || current.unreadable -> null
            // A slot edited since the snapshot reports true without restoring, so the caller
            // treats it as handled. A restore never advances counters.
            slot !in userEdits.indices || userEdits[slot] != version -> true
            else -> editLocked(false) { slots ->
                val updated = if (isSaved(place)) slots.withPlaceRestored(slot, place) else slots
                Edit(updated, true)
            }
        }
    }

    /** Remove a deleted station from Compare. Does not advance user-edit counters. */
    suspend fun removeStation(stationId: String) = removePlace(ComparePlace(PlaceType.STATION, stationId))

    /** Remove a deleted place from Compare without advancing user-edit counters. */
    suspend fun removePlace(place: ComparePlace) {
        // Loading first means a removal is not silently skipped just because Compare was never
        // loaded. It is still skipped when unreadable.
        loadIfNeeded()
        edit(Unit) { Edit(it.withoutPlace(place), Unit) }
    }

    /** Like [removePlace], but throws when Compare is unavailable. */
    internal suspend fun removePlaceStrict(place: ComparePlace) {
        loadIfNeeded()
        // The null sentinel separates an unavailable document from a completed removal.
        edit<Boolean?>(null) { Edit(it.withoutPlace(place), true) }
            ?: throw IOException("Compare is unreadable during station recovery")
    }

    /** Return, sorted, the slots whose counters still match [versions] and which are free while [place] is absent. */
    internal suspend fun eligibleUndoSlots(
        place: ComparePlace,
        versions: Map<Int, Long>,
    ): List<Int> = mutex.withLock {
        val current = mutableState.value
        if (!current.hasLoaded || current.unreadable) {
            throw IOException("Compare is unavailable during station Undo")
        }
        // The place must be absent from every slot, not just the candidate one. Otherwise the
        // result is empty.
        versions.filterKeys { slot ->
            slot in userEdits.indices &&
                userEdits[slot] == versions.getValue(slot) &&
                current.slots.placeAt(slot) == null &&
                current.slots.slotOf(place) == null
        }.keys.sorted()
    }

    /** Restore [place] at [slot], throwing when Compare is unavailable. */
    internal suspend fun restorePlaceStrict(slot: Int, place: ComparePlace) {
        // This does not load first, so it throws when Compare was never loaded.
        edit<Boolean?>(null) { current ->
            val updated = if (isSaved(place)) current.withPlaceRestored(slot, place) else current
            Edit(updated, true)
        } ?: throw IOException("Compare is unavailable during station recovery")
    }

    /** Put a removed saved place back in [slot]; returns whether Compare changed. */
    suspend fun restorePlace(slot: Int, place: ComparePlace): Boolean {
        val owner = stationOwner ?: return restorePlaceLocked(slot, place)
        return owner.withStationLock { restorePlaceLocked(slot, place) }
    }

    internal suspend fun restorePlaceLocked(slot: Int, place: ComparePlace): Boolean =
        edit(false) { current ->
            val updated = if (isSaved(place)) current.withPlaceRestored(slot, place) else current
            Edit(updated, updated != current)
        }

    /** Check if a place is saved. */
    private fun isSaved(place: ComparePlace): Boolean = when (place.type) {
        PlaceType.STATION -> isSaved(place.id)
        PlaceType.RESORT -> isResortSaved(place.id)
    }

    /**
     * Move unreadable bytes aside and publish a new empty document under the
     * station owner's lock. Returns false when the document was readable.
     */
    suspend fun startFresh(): Boolean {
        val owner = stationOwner ?: return startFreshLocked()
        return owner.withStationLock { startFreshLocked() }
    }

    private suspend fun startFreshLocked(): Boolean = mutex.withLock {
        // A readable or not yet loaded document is left alone.
        if (!mutableState.value.unreadable) return@withLock false
        withContext(NonCancellable) {
            // Quarantine runs before the empty state is published. If it throws, the state stays
            // unreadable and the counters stay unchanged.
            withContext(io) { store.quarantineUnreadable() }
            mutableState.value = CompareState(hasLoaded = true)
            // Every counter advances, so no Undo snapshot taken before the reset can match.
            for (slot in userEdits.indices) userEdits[slot]++
        }
        true
    }

    // This pairs the new slots with the value handed back to the caller.
    private class Edit<T>(val slots: CompareSlots, val result: T)

    private suspend fun <T> edit(
        unavailable: T,
        change: (CompareSlots) -> Edit<T>,
    ): T = mutex.withLock { editLocked(unavailable, change) }

    private suspend fun <T> editLocked(
        unavailable: T,
        change: (CompareSlots) -> Edit<T>,
    ): T {
        val current = mutableState.value
        // While Compare is not loaded or is unreadable, [change] is never called and the caller's
        // sentinel is returned.
        if (!current.hasLoaded || current.unreadable) return unavailable
        val result = change(current.slots)
        // The document is saved only when the change produced different slots, so a no-op edit
        // never touches disk.
        if (result.slots != current.slots) {
            withContext(NonCancellable) {
                try {
                    withContext(io) { store.save(result.slots) }
                } catch (cause: IOException) {
                    // After a failed save, the published state is reloaded from disk so it matches
                    // what is actually stored, which may now mark Compare unreadable. The error is
                    // then rethrown.
                    readFromDisk()
                    throw cause
                }
                // State is published only after the save succeeds. Observers never see slots that
                // failed to persist.
                mutableState.update { it.copy(slots = result.slots) }
            }
        }
        return result.result
    }
}
