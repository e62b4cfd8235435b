package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

/** A featured station added before its real record was catalog-confirmed. */
fun FeaturedStation.placeholder(): Station =
    Station(
        id = triplet,
        name = name,
        state = null,
        elevationFeet = null,
        latitude = null,
        longitude = null,
        // The network code is the triplet's third segment, when present and not blank.
        network = triplet.split(':').getOrNull(2)?.takeIf { it.isNotBlank() },
        timeZoneId = null,
    )

/**
 * True when a station is still a starter [placeholder] rather than a full
 * record: its state, elevation, latitude, longitude and time zone are all unset.
 */
fun Station.isStandIn(): Boolean =
    state == null && elevationFeet == null &&
        latitude == null && longitude == null && timeZoneId == null

/**
 * Fill a stand-in's state, elevation, position and time zone from an
 * [official] record, keeping the stand-in's id and name.
 */
fun Station.completeFrom(official: Station): Station = copy(
    state = official.state,
    elevationFeet = official.elevationFeet,
    latitude = official.latitude,
    longitude = official.longitude,
    // Keep the stand-in's own network; take the official one only when it has none.
    network = network ?: official.network,
    timeZoneId = official.timeZoneId,
)
