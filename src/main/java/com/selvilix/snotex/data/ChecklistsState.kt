package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Checklists

/**
 * Checklist state: whether it has loaded, the checklists themselves, and whether the stored value was
 * unreadable.
 */
data class ChecklistsState(
    val hasLoaded: Boolean = false,
    val checklists: Checklists = Checklists(emptyList()),
    val unreadable: Boolean = false,
)
