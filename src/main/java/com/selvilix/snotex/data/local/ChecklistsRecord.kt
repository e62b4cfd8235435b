package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * Instants are stored as ISO-8601 strings; lastCheckedAt defaults to null, so records without it
 * still decode.
 */
@Serializable
internal class ChecklistItemRecord(val id: String, val title: String, val checked: Boolean, val createdAt: String, val lastCheckedAt: String? = null)

@Serializable
internal class ChecklistRecord(val id: String, val title: String, val items: List<ChecklistItemRecord>)

@Serializable
internal class ChecklistsRecord(val version: Int, val checklists: List<ChecklistRecord>)

@Serializable
internal class ChecklistResetRecord(val version: Int, val interval: String)
