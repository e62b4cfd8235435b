/*
 * Serializable pairing of one station's record with its observations record.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
class NearbyStationRecord(
    val station: StationRecord,
    val observations: StationObservationsRecord,
)
