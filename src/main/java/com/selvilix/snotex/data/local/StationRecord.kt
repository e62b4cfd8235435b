package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** A station, as the app's own model. */
@Serializable
class StationRecord(
    val id: String,
    val name: String,
    val state: String? = null,
    val elevationFeet: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    /** Network code of the station's source. */
    val network: String? = null,
    /** Time zone id of the station. */
    val timeZoneId: String? = null
)
