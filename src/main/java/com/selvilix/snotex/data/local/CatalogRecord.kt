package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/**
 * The on-disk record of the station catalog plus when this copy was stored.
 */
@Serializable
class CatalogRecord(
    val version: Int = 1,
    /** When this copy was stored. */
    val storedAt: String,
    val stations: List<StationRecord>,
)
