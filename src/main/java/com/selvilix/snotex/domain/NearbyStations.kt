/*
 * Filters a station catalog to SNOTEL rows with coordinates, ranks them by great-circle distance
 * from a point, and trims the result to a pool. The selection step then walks that ranked list in
 * order, using caller-supplied lookups and an async check, and stops once the limit is filled.
 */
package com.selvilix.snotex.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure decisions for nearby-SNOTEL suggestions: candidates ordered by distance, then a selection
 * where cached depth and known support decide first, and only rows still unknown may spend one
 * bounded validation slot.
 */
object NearbyStations {
  /**
   * This is the mean Earth radius in miles, so distances come out in miles; two points one degree
   * of latitude apart on the same meridian give about 69.1 miles.
   */
  private const val EARTH_RADIUS_MILES: Double = 3958.7613
  const val LIMIT: Int = 5
  const val CANDIDATE_POOL: Int = 80
  const val VALIDATION_BUDGET: Int = 12
  const val DEPTH_CHECK_DAYS: Int = 7

  fun haversineMiles(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double,
  ): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a =
      sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLon / 2) * sin(dLon / 2)
    return 2 * EARTH_RADIUS_MILES * atan2(sqrt(a), sqrt(1 - a))
  }

  fun isSnotel(station: Station): Boolean {
    val network = station.network?.trim().orEmpty()
    // A non-empty network decides on its own, so a station with network "SCAN" is rejected even if
    // its id ends in ":SNTL".
    if (network.isNotEmpty()) return network.equals("SNTL", ignoreCase = true)
    // Without a network, fall back to the id's ":SNTL" suffix.
    return station.id.uppercase().endsWith(":SNTL")
  }

  fun candidates(
    catalog: List<Station>,
    point: Coordinates,
    pool: Int = CANDIDATE_POOL,
  ): List<NearbyStation> =
    catalog
      .asSequence()
      .filter(::isSnotel)
      .mapNotNull { station ->
        val stationLatitude = station.latitude ?: return@mapNotNull null
        // A station missing either coordinate is dropped rather than ranked.
        val stationLongitude = station.longitude ?: return@mapNotNull null
        NearbyStation(
          station = station,
          miles =
            haversineMiles(
              point.latitude,
              point.longitude,
              stationLatitude,
              stationLongitude,
            ),
        )
      }.sortedWith(compareBy(NearbyStation::miles).thenBy { it.station.id })
      .take(pool)
      .toList()

  suspend fun select(
    list: List<NearbyStation>,
    limit: Int = LIMIT,
    budget: Int = VALIDATION_BUDGET,
    hasCachedDepth: (String) -> Boolean,
    knownSupport: (String) -> Boolean?,
    check: suspend (Station) -> Boolean?,
  ): NearbySelection {
    // A non-positive limit returns at once with nothing selected and zero unchecked, and no
    // callback is invoked.
    if (limit <= 0) return NearbySelection(emptyList(), 0)

    val selected = ArrayList<NearbyStation>(limit)
    var unchecked = 0
    var checks = 0
    for (nearby in list) {
      // Once the list is full, later rows are never passed to any callback and are not counted as
      // unchecked.
      if (selected.size >= limit) break

      val stationId = nearby.station.id
      // Cached depth wins outright, and neither knownSupport nor check is consulted for that row.
      if (hasCachedDepth(stationId)) {
        selected += nearby
        continue
      }

      when (knownSupport(stationId)) {
        true -> selected += nearby
        false -> Unit
        null -> {
          // With the default budget of 12, the 13th row of unknown support is counted as unchecked
          // without being checked.
          if (checks >= budget) {
            unchecked++
            continue
          }
          // The slot is spent before the call, so a check returning null still uses up budget.
          checks++
          when (check(nearby.station)) {
            true -> selected += nearby
            false -> Unit
            null -> unchecked++
          }
        }
      }
    }

    return NearbySelection(selected, unchecked)
  }
}
