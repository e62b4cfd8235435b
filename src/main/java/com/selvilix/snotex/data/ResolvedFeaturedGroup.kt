package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

/** A featured group resolved to its stations. */
data class ResolvedFeaturedGroup(
    val id: String,
    val region: String,
    val description: String,
    val stations: List<Station>,
)
