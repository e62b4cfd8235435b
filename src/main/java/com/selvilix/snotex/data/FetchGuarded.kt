package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

private suspend fun NearbySnowRepository.fetchGuarded(
    station: Station,
    withHistoryFor: String?,
): NearbySnowRepository.Outcome {
    // Released in finally so a failed or cancelled fetch still frees its permit.
    requests.acquire()
    try {
        return fetch(station, station.id == withHistoryFor)
    } finally {
        requests.release()
    }
}
