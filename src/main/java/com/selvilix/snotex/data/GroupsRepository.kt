package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.GroupNameCheck
import com.selvilix.snotex.domain.GroupsData
import com.selvilix.snotex.domain.IndexedMembership
import com.selvilix.snotex.domain.PlaceType
import java.io.IOException
import java.util.UUID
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
 * The owner of the groups document: one in-memory state, one mutex gating every edit, every
 * mutation persisting before it is published, and an empty state after an unreadable file only
 * through [startFresh].
 *
 * Station-specific lock order is [SnowRepository]'s station owner first, then this owner. The
 * standalone [setMember] therefore enters the station owner before its own mutex only for station
 * membership; non-station memberships use the groups mutex directly. Never reverse the order.
 */
class GroupsRepository(
    private val store: DocumentStore<GroupsData>,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // Until load runs, hasLoaded is false and every edit returns its unavailable value.
    private val mutableState = MutableStateFlow(GroupsState())

    val state: StateFlow<GroupsState> = mutableState.asStateFlow()
    private val mutex = Mutex()

    /** Once bound, station edits nest in this owner's lock. */
    @Volatile
    private var stationOwner: SnowRepository? = null

    internal fun bindStationOwner(owner: SnowRepository) {
        // Binding the same owner again is allowed; binding a different one throws
        // IllegalStateException.
        check(stationOwner == null || stationOwner === owner) {
            "Groups repository is already bound to another station owner"
        }
        stationOwner = owner
    }

    /** Read the file; a failed read becomes the declared empty-with-warning state. */
    suspend fun load() = mutex.withLock { readFromDisk() }

    /** A repository already loaded is not reloaded. Checking and reading under the same owner lock
     * closes the check-then-load race that an unlocked state read would leave open. */
    suspend fun loadIfNeeded() = mutex.withLock {
        // hasLoaded stays true after an unreadable read, so this never retries the file; only load
        // rereads it.
        if (!mutableState.value.hasLoaded) readFromDisk()
    }

    /** The one reader. Callers own the lock. Unreadable never carries data. */
    private suspend fun readFromDisk() {
        mutableState.value = when (val result = withContext(io) { store.load() }) {
            is LoadResult.Absent -> GroupsState(hasLoaded = true)
            is LoadResult.Loaded -> GroupsState(hasLoaded = true, data = result.value)
            is LoadResult.Unreadable -> GroupsState(hasLoaded = true, unreadable = true)
        }
    }

    /** Empty names are rejected, never normalised into a blank member of the tab strip. */
    suspend fun createGroup(name: String): NameEdit = edit(NameEdit.Unavailable) { data ->
        when (val check = data.checkName(name)) {
            is GroupNameCheck.Valid -> {
                val id = newId()
                Edit(data.withGroup(id, check.name), NameEdit.Saved(id))
            }
            GroupNameCheck.Blank -> Edit(data, NameEdit.Blank)
            GroupNameCheck.Duplicate -> Edit(data, NameEdit.Duplicate)
        }
    }

    /** NameEdit.Unavailable when the groups are not loaded or unreadable. */
    suspend fun renameGroup(id: String, name: String): NameEdit = edit(NameEdit.Unavailable) { data ->
        if (data.group(id) == null) return@edit Edit(data, NameEdit.NotFound)
        when (val check = data.checkName(name, excluding = id)) {
            is GroupNameCheck.Valid -> Edit(data.renamed(id, check.name), NameEdit.Saved(id))
            GroupNameCheck.Blank -> Edit(data, NameEdit.Blank)
            GroupNameCheck.Duplicate -> Edit(data, NameEdit.Duplicate)
        }
    }

    /** Confirmed delete: the group AND its members are removed together. Returns the number of
     * memberships it carried, or null when there was no such group or the groups are unavailable. */
    suspend fun deleteGroup(id: String): Int? = edit(null as Int?) { data ->
        if (data.group(id) == null) {
            Edit(data, null)
        } else {
            // Counted before deletion, because deleting the group removes these memberships.
            val carried = data.memberships.count { it.groupId == id }
            Edit(data.deleted(id), carried)
        }
    }

    /** Returns whether the order changed. */
    suspend fun moveGroup(from: Int, to: Int): Boolean = edit(false) { data ->
        val moved = data.moved(from, to)
        // True only when the new order differs from the old; an unchanged result writes nothing.
        Edit(moved, moved != data)
    }

    /**
     * A station membership edit, added or removed, runs under the station owner lock and is denied
     * unless the saved-station catalogue is readable and holds the id. Other memberships go straight
     * to [setMemberLocked].
     */
    suspend fun setMember(
        groupId: String,
        type: PlaceType,
        placeId: String,
        member: Boolean,
    ): Boolean {
        // The volatile field is read once, so the station check and the lock below use the same
        // owner.
        val snow = stationOwner
        if (type == PlaceType.STATION && snow != null) {
            // Station lock first, then the groups mutex inside setMemberLocked; this is the one
            // permitted nesting order.
            return snow.withStationLock {
                // The catalogue is loaded and checked under the same station lock, so a station
                // cannot vanish between the check and the write.
                snow.loadIfNeededLocked()
                val stations = snow.state.value
                val exists = !stations.savedStationsUnreadable &&
                    stations.entries.any { it.station.id == placeId }
                if (!exists) return@withStationLock false
                setMemberLocked(groupId, type, placeId, member)
            }
        }
        return setMemberLocked(groupId, type, placeId, member)
    }

    /** Adds or removes the membership without any existence check; returns whether it changed. */
    internal suspend fun setMemberLocked(
        groupId: String,
        type: PlaceType,
        placeId: String,
        member: Boolean,
    ): Boolean = edit(false) { data ->
        val next = if (member) data.withMember(groupId, type, placeId)
        else data.withoutMember(groupId, type, placeId)
        Edit(next, next != data)
    }

    /** With a bound station owner, station memberships are only restored for stations the readable
     * catalogue still holds; the rest are dropped. */
    suspend fun restoreMemberships(taken: List<IndexedMembership>): Boolean {
        val snow = stationOwner ?: return restoreMembershipsLocked(taken)
        return snow.withStationLock {
            snow.loadIfNeededLocked()
            val stations = snow.state.value
            val existing = stations.entries.mapTo(HashSet()) { it.station.id }
            // When the catalogue is unreadable, every station membership is dropped; memberships
            // of other types always pass.
            val proven = taken.filter {
                it.membership.type != PlaceType.STATION ||
                    (!stations.savedStationsUnreadable && it.membership.placeId in existing)
            }
            restoreMembershipsLocked(proven)
        }
    }

    /** Restores the given memberships without any existence check; returns whether anything
     * changed. */
    internal suspend fun restoreMembershipsLocked(taken: List<IndexedMembership>): Boolean =
        edit(false) { data ->
            val restored = data.withMembershipsRestored(taken)
            Edit(restored, restored != data)
        }

    /** Restores the given memberships; null when the groups are not loaded or unreadable, true
     * otherwise. */
    internal suspend fun restoreMembershipsChecked(taken: List<IndexedMembership>): Boolean? =
        edit(null as Boolean?) { data ->
            val restored = data.withMembershipsRestored(taken)
            // Returns true even when nothing changed, so null means only "groups unavailable".
            Edit(restored, true)
        }

    /**
     * A deleted place belongs to no group: drops every membership of the place. Does nothing when
     * the groups are unreadable.
     */
    suspend fun removePlace(type: PlaceType, placeId: String) {
        // The lock is released between loading and editing; edit rechecks the state, so a file
        // found unreadable turns this into a no-op.
        loadIfNeeded()
        edit(Unit) { data ->
            val next = data.withoutPlace(type, placeId)
            Edit(next, Unit)
        }
    }

    /** The strict form of [removePlace]: throws [IOException] when the groups are not loaded or
     * unreadable, so the caller stops instead of leaving a membership to a deleted place. */
    internal suspend fun removePlaceStrict(type: PlaceType, placeId: String) {
        loadIfNeeded()
        edit(null as Boolean?) { data ->
            val next = data.withoutPlace(type, placeId)
            Edit(next, true)
        } ?: throw IOException("Groups are unreadable during station recovery")
    }

    /** The active action of the unreadable state: quarantine the file and say so. */
    suspend fun startFresh(): Boolean = mutex.withLock {
        // Only an unreadable document may be discarded; a readable one returns false untouched.
        if (!mutableState.value.unreadable) return@withLock false
        // The quarantine and the reset to empty happen together, so cancellation cannot quarantine
        // the file while still reporting it unreadable.
        withContext(NonCancellable) {
            withContext(io) { store.quarantineUnreadable() }
            mutableState.value = GroupsState(hasLoaded = true)
        }
        true
    }

    private class Edit<T>(val data: GroupsData, val result: T)

    /** Every mutation, the save-before-publish discipline: re-read from disk if the save threw, so
     * nothing published was ever lost to disk. A no-op edit neither writes nor publishes.
     *
     * Saving and publishing run in a NonCancellable section, so a cancelled caller cannot leave a
     * save unpublished. Store writes run on [io]. */
    private suspend fun <T> edit(
        unavailable: T,
        change: (GroupsData) -> Edit<T>,
    ): T = mutex.withLock {
        val current = mutableState.value
        /**
         * change is never called while unavailable, so no id is generated and nothing is saved.
         */
        if (!current.hasLoaded || current.unreadable) return@withLock unavailable
        val next = change(current.data)
        /**
         * The save and the publish run together in NonCancellable, so a cancelled caller cannot
         * leave the disk saved but the state still showing the old data. An unchanged document is
         * neither written nor published.
         */
        if (next.data != current.data) withContext(NonCancellable) {
            try {
                withContext(io) { store.save(next.data) }
            } catch (error: IOException) {
                // Even a partial write must converge to the durable document, not fabricate memory.
                readFromDisk()
                // Rethrown so the caller sees that the edit did not persist, even though the state
                // was reloaded.
                throw error
            }
            // Only the data is replaced; hasLoaded and unreadable keep their current values.
            mutableState.update { it.copy(data = next.data) }
        }
        next.result
    }
}
