/*
 * Serializable on-disk form of the nearby cache, with each station held as a NearbyStationRecord
 * entry.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class NearbySnowRecord(
    val version: Int,
    val stations: Map<String, NearbyStationRecord> = emptyMap(),
    val reportsDepth: Map<String, Boolean> = emptyMap(),
)
