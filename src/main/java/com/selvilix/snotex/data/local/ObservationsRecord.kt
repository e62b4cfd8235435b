/*
 * Serializable root that maps string keys to per-station records, with version defaulting to 4.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class ObservationsRecord(
    val version: Int = 4,
    val stations: Map<String, StationObservationsRecord>,
)
