package com.selvilix.snotex.data

import com.selvilix.snotex.domain.StationEntry

/** Result of removing a station: the entry that was there, and whether the cache was updated. */
data class StationRemovalOutcome(val entry: StationEntry, val cacheUpdated: Boolean)
