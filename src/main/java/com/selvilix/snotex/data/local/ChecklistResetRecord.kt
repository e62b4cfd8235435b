package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * Stored form of the checklist reset interval, with a format version.
 */
@Serializable
class ChecklistResetRecord(
    val version: Int,
    val interval: String,
)
