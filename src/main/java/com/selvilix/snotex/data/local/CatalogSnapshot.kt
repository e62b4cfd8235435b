/*
 * Holds a station list together with the Instant it was stored.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.Station
import java.time.Instant

data class CatalogSnapshot(
    val storedAt: Instant,
    val stations: List<Station>
)
