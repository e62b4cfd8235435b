package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * On disk, slot is numbered 1 to 4. Loading rejects any other or repeated number.
 */
@Serializable
internal class CompareSlotRecord(
    val slot: Int,
    /** Absent or `null` means an empty slot. */
    val assignment: CompareAssignmentRecord? = null,
)
