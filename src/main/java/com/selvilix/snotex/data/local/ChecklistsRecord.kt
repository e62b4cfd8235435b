/*
 * Serializable top-level shape of the checklists file: a schema version plus all checklist
 * records.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
internal class ChecklistsRecord(val version: Int, val checklists: List<ChecklistRecord>)
