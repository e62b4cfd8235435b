/*
 * Serializable checklist entry; lastCheckedAt defaults to null, so decoding tolerates its absence.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class ChecklistItemRecord(
    val id: String,
    val title: String,
    val checked: Boolean,
    val createdAt: String,
    val lastCheckedAt: String? = null
)
