/*
 * Removes a saved station along with its group memberships and Compare slots, and later puts all
 * of them back. Removal takes a snapshot into a Removed object, and restore replays that snapshot
 * under the same station lock. Restore takes one of two paths. When the repository offers a
 * transaction manager, the undo is written as a pending transaction and then applied. Otherwise
 * each part is restored directly, and group or Compare failures are only logged. Each Removed
 * stores its first outcome, so later restore calls return that outcome instead of replaying the
 * undo.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.StationTransaction
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.IndexedMembership
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.util.AppLog
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Removes a saved station together with its group and Compare references, and undoes such a removal.
 */
class StationRemovals(
    private val snow: SnowRepository,
    private val groups: GroupsRepository? = null,
    private val compare: CompareRepository? = null
) {
    /**
     * Gives both optional repositories the same SnowRepository that this class locks on and
     * removes from.
     */
    init {
        groups?.bindStationOwner(snow)
        compare?.bindStationOwner(snow)
    }

    /**
     * Snapshot of one removal; compareEditVersions maps a Compare slot index to the edit version
     * read right after removal.
     */
    class Removed(
        val entry: StationEntry,
        val memberships: List<IndexedMembership>,
        val compareSlots: List<Int>,
        internal val compareEditVersions: Map<Int, Long> = emptyMap()
    ) {
        /**
         * First outcome of restore on this snapshot; it is null until restore runs.
         */
        internal var result: Restored? = null
    }

    data class Restored(
        val stationBack: Boolean,
        val groupsBack: Boolean,
        val compareBack: Boolean,
        val alreadyConsumed: Boolean = false
    ) {
        /**
         * A repeated restore is never complete, even when the first one fully succeeded.
         */
        val complete: Boolean get() = !alreadyConsumed && stationBack && groupsBack && compareBack
    }

    suspend fun remove(stationId: String): Removed? = snow.withStationLock {
        // NonCancellable keeps a cancelled caller from leaving the station removed while its
        // snapshot is only partly taken.
        withContext(NonCancellable) {
            snow.stationTransactionManager()?.preflight()
            groups?.loadIfNeeded()
            compare?.loadIfNeeded()
            // If groups are unreadable or missing, no memberships are recorded, so undo restores
            // none.
            val memberships = groups?.state?.value?.takeIf { !it.unreadable }?.data
                ?.membershipsOf(PlaceType.STATION, stationId).orEmpty()
            // For example, stationIds [a, X, b, X] with stationId X gives slots [1, 3].
            val compareSlots = compare?.state?.value?.takeIf { !it.unreadable }?.slots
                ?.let { slots ->
                    slots.stationIds.indices.filter { slots.stationIds[it] == stationId }
                }
                .orEmpty()
            // Nothing is removed and null is returned when the station is not saved.
            val removed = snow.removeWithStatusLocked(stationId)?.entry ?: return@withContext null
            val editVersions = compare?.userEditVersions(compareSlots).orEmpty()
            Removed(removed, memberships, compareSlots, editVersions)
        }
    }

    suspend fun restore(removed: Removed): Restored = snow.withStationLock {
        withContext(NonCancellable) {
            // A second call returns the stored outcome flagged alreadyConsumed and changes
            // nothing.
            removed.result?.let { return@withContext it.copy(alreadyConsumed = true) }
            val stationId = removed.entry.station.id
            val transactionManager = snow.stationTransactionManager()
            if (transactionManager != null) {
                // Only the station is reported as failed here; groups and Compare count as back.
                if (snow.state.value.savedStationsUnreadable) {
                    return@withContext Restored(false, true, true).also {
                        removed.result = it
                    }
                }
                if (snow.state.value.entries.any { it.station.id == stationId }) {
                    return@withContext Restored(true, true, true).also {
                        removed.result = it
                    }
                }
                // Uses the captured versions to decide which slots may be refilled.
                val slots = compare?.eligibleUndoSlots(
                    ComparePlace(PlaceType.STATION, stationId),
                    removed.compareEditVersions
                ).orEmpty()
                val pending = StationTransaction.Undo(
                    removed.entry,
                    removed.memberships,
                    slots
                )
                // Recorded before any write, so if a later step throws, a retry reports this
                // failed outcome instead of running again.
                removed.result = Restored(false, false, false)
                transactionManager.write(pending)
                // The pending undo is already written when this throws, and Idle is not written.
                if (snow.restoreLocked(removed.entry) != RestoreOutcome.RESTORED) {
                    throw IOException("Station could not be restored")
                }
                // Runs only after the station itself is saved again.
                transactionManager.restore(pending)
                transactionManager.write(StationTransaction.Idle)
                return@withContext Restored(true, true, true).also {
                    removed.result = it
                }
            }

            // Without a transaction manager, the result is stored only after restoreLocked
            // returns, so an exception leaves the snapshot able to retry.
            val completion = when (snow.restoreLocked(removed.entry)) {
                RestoreOutcome.SAVED_STATIONS_UNREADABLE -> Restored(false, true, true)
                RestoreOutcome.ALREADY_SAVED -> Restored(true, true, true)
                RestoreOutcome.RESTORED -> Restored(
                    stationBack = true,
                    groupsBack = attempt("groups") {
                        // With no groups repository, the groups step counts as a success.
                        if (groups == null) return@attempt
                        groups.restoreMembershipsChecked(removed.memberships)
                            ?: throw IOException("groups are unavailable")
                    },
                    compareBack = attempt("Compare") {
                        // Slots restored before a failure stay restored, and later slots are
                        // skipped.
                        removed.compareSlots.forEach { slot ->
                            val expectedVersion = removed.compareEditVersions[slot]
                            if (expectedVersion != null) {
                                compare?.restorePlaceIfUnedited(
                                    slot,
                                    ComparePlace(PlaceType.STATION, stationId),
                                    expectedVersion
                                ) ?: if (compare != null) throw IOException("Compare is unavailable") else Unit
                            } else {
                                // Slots with no recorded version are refilled without a version
                                // check.
                                compare?.restorePlaceLocked(
                                    slot,
                                    ComparePlace(PlaceType.STATION, stationId)
                                )
                            }
                        }
                    }
                )
            }
            removed.result = completion
            completion
        }
    }

    /**
     * Turns an IOException into false after logging it; cancellation and any other exception still
     * propagate.
     */
    private suspend fun attempt(what: String, step: suspend () -> Unit): Boolean {
        return try {
            step()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            AppLog.e(TAG, "Undo could not put the station back in its $what", e)
            false
        }
    }

    private companion object {
        const val TAG = "StationRemovals"
    }
}
