package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.Resort

/**
 * UI state of the add-resort screen. [forGroup] tells whether the screen was
 * opened for a group; the group-related fields only matter in that case.
 */
data class AddResortUi(
    val query: String = "",
    val stateFilter: String? = null,
    val states: List<String> = emptyList(),
    val resorts: List<Resort> = emptyList(),
    /** ids already saved. */
    val savedIds: Set<String> = emptySet(),
    /** Whether any of the loaded resort data could not be read. */
    val unreadable: Boolean = false,
    val forGroup: Boolean = false,
    /** The group's name when this screen was opened for a group. */
    val groupName: String? = null,
    /** ids already in this group. */
    val inGroupIds: Set<String> = emptySet(),
    /** The group no longer exists. */
    val groupGone: Boolean = false,
    /** Group data could not be read at all. */
    val groupsUnavailable: Boolean = false,
    val isAdding: Boolean = false,
    /** Confirmation of the last operation. */
    val message: String? = null,
    val pendingRemoval: PendingPlaceRemoval? = null,
    val isRemoving: Boolean = false,
)
