/*
 * Builds one GroupsUi state for the Groups screen by combining snow stations, groups, resorts, a
 * minute ticker and a single pending message, and sends user edits on to the repositories. Most
 * edits run in viewModelScope through write, which turns an IOException into the SAVE_FAILED
 * message. Name edits are suspend calls that return their message directly. Station membership
 * edits run inside snow.withStationLock after loadIfNeededLocked, so the station check and the
 * group change happen in one locked step. Removing a station stores that group's memberships in
 * undoOffers, and undoRemoval takes them back by notice id and restores them under the same lock.
 */
package com.selvilix.snotex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvilix.snotex.data.GroupsRepository
import com.selvilix.snotex.data.GroupsState
import com.selvilix.snotex.data.NameEdit
import com.selvilix.snotex.data.ResortsRepository
import com.selvilix.snotex.data.ResortsState
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.domain.IndexedMembership
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.presentation.GroupsPresenter
import com.selvilix.snotex.presentation.RemovalNotice
import com.selvilix.snotex.presentation.StationRemovalContent
import com.selvilix.snotex.presentation.UndoOffers
import com.selvilix.snotex.util.AppLog

import java.io.IOException
import java.time.Clock
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Presentation state for the Groups screen: edits pass straight to the
 * repositories.
 */
class GroupsViewModel(
    private val snow: SnowRepository,
    private val groups: GroupsRepository,
    private val resorts: ResortsRepository,
    private val clock: Clock,
) : ViewModel() {

    /**
     * Holds at most one message. Each new failure replaces the previous one, and dismissMessage
     * clears it; ui picks up every change through combine.
     */
    private val message = MutableStateFlow<String?>(null)
    /**
     * Each offer is stored under the notice id shown in undo, so a later take, dismiss or clear
     * acts on one offer by that id.
     */
    private val undoOffers = UndoOffers<GroupUndo>()
    val undo: StateFlow<RemovalNotice?> = undoOffers.notice

    // Re-emits every minute so the UI's current time advances while collected.
    private val minuteTick = flow {
        // Emits first and delays after, so combine gets a value at once. The loop runs only while
        // ui's upstream is collected, and stops STOP_TIMEOUT_MS after the last subscriber leaves.
        while (true) {
            emit(Unit)
            delay(MINUTE_MS)
        }
    }

    /**
     * combine emits only after all five sources have emitted once; until then ui holds the default
     * GroupsUi().
     */
    val ui: StateFlow<GroupsUi> = combine(
        snow.state, groups.state, resorts.state, minuteTick, message,
    ) { stations, groupsState, resortsState, _, notice ->
        toUi(stations.hasLoaded, stations.entries, groupsState, resortsState, notice)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        GroupsUi(),
    )

    init {
        viewModelScope.launch {
            // Runs in order in one coroutine: groups start loading only after the snow load
            // returns, and resorts after groups.
            if (!snow.state.value.hasLoaded) snow.load()
            groups.loadIfNeeded()
            resorts.loadIfNeeded()
        }
    }

    /** Re-fetch snow data if [SnowRepository.refresh] considers it due. */
    fun refreshIfDue() {
        // Returns at once; whether anything is fetched is left to snow.refresh.
        viewModelScope.launch { snow.refresh() }
    }

    /** Refreshes each time the connection comes back; never returns. */
    suspend fun refreshOnReconnection() {
        // Each reconnection launches its own refresh. The caller stops this only by cancelling the
        // collecting coroutine.
        snow.reconnected.collect { refreshIfDue() }
    }

    /** Null on success, else the message to show. */
    suspend fun createGroup(name: String): String? = nameProblem { groups.createGroup(name) }

    suspend fun renameGroup(groupId: String, name: String): String? =
        nameProblem { groups.renameGroup(groupId, name) }

    /**
     * Unlike removing a station, deleting a group offers no Undo.
     */
    fun deleteGroup(groupId: String) = write("delete a group") { groups.deleteGroup(groupId) }

    fun moveGroup(groupId: String, up: Boolean) = write("reorder groups") {
        val all = groups.state.value.data.groups
        val from = all.indexOfFirst { it.id == groupId }
        // An unknown id gives -1, so nothing moves. For groups [A, B, C], moving B up calls
        // moveGroup(1, 0); moving A up passes -1, which is left to groups.moveGroup.
        if (from >= 0) groups.moveGroup(from, if (up) from - 1 else from + 1)
    }

    /**
     * Station membership is checked against the stations store and changed
     * under the station lock.
     */
    fun setMember(groupId: String, stationId: String, member: Boolean) =
        write("change a group's stations") {
            // withStationLock returns the block's value. false covers both unreadable saved
            // stations and a missing station, and both cases show the same message.
            val exists = snow.withStationLock {
                snow.loadIfNeededLocked()
                // Unreadable saved stations can't be verified, so nothing is edited.
                if (snow.state.value.savedStationsUnreadable) {
                    false
                } else if (snow.state.value.entries.any { it.station.id == stationId }) {
                    groups.setMemberLocked(groupId, PlaceType.STATION, stationId, member)
                    true
                } else {
                    false
                }
            }
            // The message is set after the lock has been released.
            if (!exists) {
                message.value = "That station is no longer available on your Dashboard."
            }
        }

    /**
     * Pull a station out of a group and offer Undo. Only this group's
     * memberships are kept for Undo.
     */
    fun removeFromGroup(groupId: String, stationId: String) =
        write("change a group's stations") {
            // Each return@withStationLock ends silently, with no message and no Undo: the station
            // is gone, the group is gone, or the station isn't in this group.
            snow.withStationLock {
                snow.loadIfNeededLocked()
                val station = snow.state.value.entries
                    .firstOrNull { it.station.id == stationId }?.station
                    ?: return@withStationLock
                val data = groups.state.value.data
                val groupName = data.group(groupId)?.name
                    ?: return@withStationLock
                // Captured before the removal and limited to this group, so Undo puts back only
                // this membership and never the station's other groups.
                val taken = data.membershipsOf(PlaceType.STATION, stationId)
                    .filter { it.membership.groupId == groupId }
                if (taken.isEmpty()) return@withStationLock
                // Undo is offered only when setMemberLocked reports that something changed.
                if (groups.setMemberLocked(groupId, PlaceType.STATION, stationId, false)) {
                    undoOffers.offer(
                        StationRemovalContent.removedFromGroup(station.name, groupName),
                        GroupUndo(groupId, groupName, stationId, station.name, taken),
                    )
                }
            }
        }

    fun undoRemoval(noticeId: Long) {
        // take removes the offer, so a second tap with the same id does nothing, and a failed
        // restore does not bring the notice back.
        val undo = undoOffers.take(noticeId) ?: return
        write("put a station back in its group") {
            val restored = snow.withStationLock {
                snow.loadIfNeededLocked()
                // Unreadable stations can't be verified: put nothing back blind;
                // the check below reports the failure.
                val stationAvailable = !snow.state.value.savedStationsUnreadable &&
                    snow.state.value.entries.any { it.station.id == undo.stationId }
                // If the station can't be confirmed, the restore is skipped and the check below
                // returns false.
                if (stationAvailable) groups.restoreMembershipsLocked(undo.taken)
                // Restored only if the membership exists and the station is still saved.
                groups.state.value.data.isMember(undo.groupId, PlaceType.STATION, undo.stationId) &&
                    snow.state.value.entries.any { it.station.id == undo.stationId }
            }
            if (!restored) {
                message.value = StationRemovalContent.undoGroupFailed(
                    undo.stationName,
                    undo.groupName,
                )
            }
        }
    }

    fun dismissUndo(noticeId: Long) = undoOffers.dismiss(noticeId)

    fun dropUndo() = undoOffers.clear()

    /**
     * Resort membership is changed without the station lock and without checking that the resort
     * still exists.
     */
    fun setResortMember(groupId: String, resortId: String, member: Boolean) =
        write("change a group's resorts") {
            groups.setMember(groupId, PlaceType.RESORT, resortId, member)
        }

    fun startFresh() = write("start a new groups list") { groups.startFresh() }

    fun dismissMessage() {
        message.value = null
    }

    /** Map a repository edit to the message to show, or null on success. */
    private suspend fun nameProblem(edit: suspend () -> NameEdit): String? =
        try {
            // The when is exhaustive over NameEdit. Saved is matched by type, and the other cases
            // by identity.
            when (edit()) {
                is NameEdit.Saved -> null
                NameEdit.Blank -> "Enter a group name."
                NameEdit.Duplicate -> "You already have a group with that name."
                NameEdit.NotFound -> "That group no longer exists."
                NameEdit.Unavailable -> UNAVAILABLE
            }
        } catch (error: IOException) {
            AppLog.e(TAG, "Could not save a group", error)
            SAVE_FAILED
        }

    /**
     * Run a storage write: an [IOException] is logged and reported to the
     * user, cancellation is rethrown.
     */
    private fun write(what: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                AppLog.e(TAG, "Could not $what", error)
                message.value = SAVE_FAILED
            }
        }
    }

    private fun toUi(
        stationsLoaded: Boolean,
        entries: List<StationEntry>,
        groupsState: GroupsState,
        resortsState: ResortsState,
        message: String?,
    ): GroupsUi {
        // Rows are built even when ready is false, so the screen gets partial data together with
        // the flag.
        val ready = stationsLoaded && groupsState.hasLoaded && resortsState.hasLoaded
        return GroupsUi(
            ready,
            groupsState.unreadable,
            resortsState.unreadable,
            GroupsPresenter.groupRows(
                entries,
                resortsState.resorts,
                groupsState.data,
            ),
            message,
            clock.instant(),
            entries,
            resortsState.resorts,
            groupsState.data,
            clock,
        )
    }

    /** What Undo needs to put a removed station back in its group. */
    private class GroupUndo(
        val groupId: String,
        val groupName: String,
        val stationId: String,
        val stationName: String,
        val taken: List<IndexedMembership>,
    )

    private companion object {
        /**
         * ui keeps its upstream running this long after the last subscriber leaves, so a quick
         * resubscribe reuses it.
         */
        const val STOP_TIMEOUT_MS = 5_000L

        /** Interval of [minuteTick]. */
        const val MINUTE_MS = 60_000L
        const val TAG = "Groups"
        /**
         * Shared by nameProblem and write, so every failed storage write shows the same text.
         */
        const val SAVE_FAILED =
            "Couldn't finish saving your groups. Check them or try again when storage is available."
        const val UNAVAILABLE = "Your groups can't be changed right now."
    }
}
