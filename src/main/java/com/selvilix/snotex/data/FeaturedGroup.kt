package com.selvilix.snotex.data

/**
 * Data class equality and copy compare all five properties, including stations.
 */
data class FeaturedGroup(
    val id: String,
    val region: String,
    val description: String,
    /** The stations of the group. */
    val stations: List<FeaturedStation>,
    /** The number of resorts in this region; 0 by default. */
    val resortCount: Int = 0
)
