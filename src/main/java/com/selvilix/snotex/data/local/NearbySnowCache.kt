package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.Station

/** Nearby stations with their observations by id, plus whether each station reports depth. */
data class NearbySnowCache(
    val stations: Map<String, Pair<Station, StationObservations>> = emptyMap(),
    val reportsDepth: Map<String, Boolean> = emptyMap(),
)
