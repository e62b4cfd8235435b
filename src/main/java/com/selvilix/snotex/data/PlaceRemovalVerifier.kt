package com.selvilix.snotex.data

import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.util.AppLog
import java.util.concurrent.CancellationException

/**
 * Verifies that a removed place has no trace left. It loads both repositories if needed and confirms the
 * place is gone from groups and from the compare slots, returning true only when both were loaded, readable
 * and the place is absent; an unreadable snapshot, a still-present place or a failure returns false.
 */
class PlaceRemovalVerifier(
    private val groups: GroupsRepository,
    private val compare: CompareRepository,
) {
    suspend fun isClean(place: ComparePlace): Boolean {
        return try {
            // Both loads are inside the try, so a load that throws makes the check return false
            // instead of escaping.
            groups.loadIfNeeded()
            compare.loadIfNeeded()
            // State is read only after both loads, so the snapshots include any load just
            // performed.
            val gs = groups.state.value
            val cs = compare.state.value
            // Each snapshot must have loaded and be readable; otherwise the result is unknown, not clean,
            // and returns false rather than being read as an empty, trivially-clean slate.
            gs.hasLoaded && !gs.unreadable &&
                cs.hasLoaded && !cs.unreadable &&
                gs.data.membershipsOf(place.type, place.id).isEmpty() &&
                cs.slots.slotOf(place) == null
        } catch (e: CancellationException) {
            // Cancellation passes through; only other failures are turned into false.
            throw e
        } catch (e: Exception) {
            AppLog.e("PlaceRemoval", "Could not verify removal cleanup", e)
            false
        }
    }
}
