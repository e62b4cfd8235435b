package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** On-disk shape for the saved stations. */
@Serializable
class SavedStationsRecord(
    val version: Int = 1,
    val stations: List<StationRecord>,
)
