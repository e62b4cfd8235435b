package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

/** Writes the updated stations to the observation cache. */
internal suspend fun SnowRepository.applyCache(updated: List<StationEntry>) {
    // No switch to io here; the write runs on the caller's dispatcher.
    observations.save(toCache(updated))
}
