package com.selvilix.snotex.data

import com.selvilix.snotex.domain.GroupsData

// When [unreadable] is set, callers report the groups as unavailable rather than treating them
// as empty.
data class GroupsState(
    val hasLoaded: Boolean = false,
    val data: GroupsData = GroupsData(),
    val unreadable: Boolean = false,
)
