/*
 * Serializable checklist whose items nest as ChecklistItemRecord entries, kept in list order.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class ChecklistRecord(
    val id: String,
    val title: String,
    val items: List<ChecklistItemRecord>
)
