package com.selvilix.snotex.domain

/**
 * Nearby stations together with the number of stations that could not be verified.
 */
data class NearbySelection(
  val stations: List<NearbyStation>,
  /** Number of stations that could not be verified. */
  val unverified: Int,
) {
  /**
   * Whether the admissible set is incomplete: there are not enough stations to
   * fill the limit AND at least one unverified station exists.
   */
  fun isIncomplete(limit: Int): Boolean = stations.size < limit && unverified > 0
}
