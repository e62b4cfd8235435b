/*
 * Serializable top-level container bundling a version number, the groups and their memberships.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class GroupsRecord(
    val version: Int,
    val groups: List<GroupRecord>,
    val memberships: List<GroupMembershipRecord> = emptyList(),
)
