package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Resort

/** Snapshot of saved resorts and load state. */
data class ResortsState(
    val hasLoaded: Boolean = false,
    val resorts: List<Resort> = emptyList(),
    val unreadable: Boolean = false,
) {
    /** Whether a resort with this id is in [resorts]. O(n) scan. */
    fun isSaved(resortId: String): Boolean = resorts.any { it.id == resortId }
}
