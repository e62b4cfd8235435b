/*
 * Serialized form of the Compare slots, with a schema version number.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
internal class CompareSlotsRecord(
    val version: Int,
    val slots: List<CompareSlotRecord>,
)
