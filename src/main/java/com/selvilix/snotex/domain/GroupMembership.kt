package com.selvilix.snotex.domain

/** One member of a group: a place identified by its type and id. */
data class GroupMembership(
    val groupId: String,
    val type: PlaceType,
    val placeId: String,
)
