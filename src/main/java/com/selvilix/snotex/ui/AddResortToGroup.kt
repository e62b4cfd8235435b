package com.selvilix.snotex.ui

import com.selvilix.snotex.data.GroupResortAdder
import com.selvilix.snotex.data.GroupsRepository

/**
 * Everything the add-places journey needs when it runs for a specific group:
 * the adder that performs the add, the groups repository, and the group's id.
 */
class AddResortToGroup(
    val adder: GroupResortAdder,
    val groups: GroupsRepository,
    val groupId: String,
)
