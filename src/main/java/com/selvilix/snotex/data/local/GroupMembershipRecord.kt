/*
 * Serializable record linking a group id to an item's type and id.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class GroupMembershipRecord(
    val groupId: String,
    val itemType: String,
    val itemId: String,
)
