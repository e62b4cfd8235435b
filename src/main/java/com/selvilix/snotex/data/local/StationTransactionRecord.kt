/*
 * Serializable record with a version and an operation name, an optional station id, station and
 * observations, and membership and slot lists; fields with defaults may be missing from decoded
 * input and take null or empty values.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable
internal data class StationTransactionRecord(
    val version: Int,
    val operation: String,
    val stationId: String? = null,
    val station: StationRecord? = null,
    val observations: StationObservationsRecord? = null,
    val memberships: List<TransactionMembership> = emptyList(),
    val slots: List<Int> = emptyList(),
)
