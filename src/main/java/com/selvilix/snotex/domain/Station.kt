package com.selvilix.snotex.domain

/**
 * A single snow-reporting station.
 *
 * @property id station identifier
 * @property name human-readable station name
 * @property state state code, or null if the source did not expose one
 * @property elevationFeet station elevation in feet, or null when unreported
 * @property latitude decimal degrees north, or null when unreported
 * @property longitude decimal degrees, or null when unreported
 * @property network network label when known
 * @property timeZoneId zone id from the source, or `null`
 */
data class Station(
    val id: String,
    val name: String,
    val state: String?,
    val elevationFeet: Double?,
    val latitude: Double?,
    val longitude: Double?,
    val network: String?,
    val timeZoneId: String?
)
