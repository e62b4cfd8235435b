/*
 * Models a pending station change as idle, a removal identified by station id, or an undo that
 * carries the entry, its indexed memberships and integer slots.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.IndexedMembership
import com.selvilix.snotex.domain.StationEntry

sealed interface StationTransaction {
    data object Idle : StationTransaction
    data class Remove(
        val stationId: String,
    ) : StationTransaction
    data class Undo(
        val entry: StationEntry,
        val memberships: List<IndexedMembership>,
        val slots: List<Int>,
    ) : StationTransaction
}
