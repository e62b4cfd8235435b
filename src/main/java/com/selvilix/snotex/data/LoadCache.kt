package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.NearbySnowCache

/**
 * Delegates to store.load and returns its LoadResult unchanged.
 */
private suspend fun NearbySnowRepository.loadCache(): LoadResult<NearbySnowCache> = store.load()
