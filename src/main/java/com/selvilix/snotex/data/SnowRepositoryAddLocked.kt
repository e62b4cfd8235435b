package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Like [addAll], but first moves an unreadable saved file aside before writing. Once written, the
 * unreadable flag is cleared.
 */
internal suspend fun SnowRepository.addLocked(updated: List<StationEntry>) {
    withContext(io) {
        if (savedFileUnreadable) {
            saved.quarantineUnreadable()
        }
        saved.save(updated.map { it.station })
    }
    // Cleared only once the save has returned; a throw leaves it set for the next write.
    savedFileUnreadable = false
    mutableState.update { it.copy(stations = updated, stale = false) }
}
