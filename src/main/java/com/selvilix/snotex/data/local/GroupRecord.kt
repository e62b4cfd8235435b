/*
 * Serializable group entry holding an id, a name and an integer sort order.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class GroupRecord(
    val id: String,
    val name: String,
    val sortOrder: Int,
)
