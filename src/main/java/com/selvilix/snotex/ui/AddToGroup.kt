package com.selvilix.snotex.ui

import com.selvilix.snotex.data.GroupStationAdder
import com.selvilix.snotex.data.GroupsRepository

/**
 * The group this screen is opened to plan, plus what adding touches.
 */
class AddToGroup(
    val adder: GroupStationAdder,
    val groups: GroupsRepository,
    val groupId: String,
)
