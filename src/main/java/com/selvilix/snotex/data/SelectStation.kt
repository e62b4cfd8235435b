package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

/**
 * Returns null when skipped for backoff, otherwise the depth-check result.
 */
private suspend fun NearbySnowRepository.selectStation(
    station: Station,
    force: Boolean,
): Boolean? {
    // Skip stations still backing off after a failed check, unless forced.
    if (!force && inBackoff(uncheckedAt[station.id])) return null
    return checkReportsDepth(station)
}
