package com.selvilix.snotex.presentation

/**
 * Everything the Resort Detail screen shows for one resort, **display ready**.
 *
 * [snow] is the resort's nearest SNOTEL station. [nearby] lists the other reporting stations, and keeps its outcome
 * even when empty.
 */
data class ResortDetailModel(
    val resortId: String,
    val name: String,
    /** The resort's location, or null when it has none. */
    val location: String?,
    val stats: List<DetailRow>,
    val report: ResortReportModel,
    val snow: SnowBlock,
    val forecast: ForecastBlock,
    /** Where the snow figures and the forecast come from, in one plain sentence. */
    val provenance: String,
    /** The other reporting SNOTEL sites, nearest first — with the reason when there are none. */
    val nearby: NearbyBlock,
    /** The resort's coordinates for display, or null when it has none. */
    val coordinates: String?,
)
