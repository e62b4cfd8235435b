package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

/** Like [applyCache], for the hourly update: writes the updated stations to the observation cache. */
internal suspend fun SnowRepository.applyHourlyCache(updated: List<StationEntry>) {
    // Same write as applyCache, also on the caller's dispatcher.
    observations.save(toCache(updated))
}
