/*
 * Serializable group of featured stations and resorts for one region.
 */
package com.selvilix.snotex.data

import kotlinx.serialization.Serializable

/**
 * Missing station or resort lists decode as empty.
 */
@Serializable
internal class FeaturedGroupFile(
    val id: String,
    val region: String,
    val description: String,
    val stations: List<FeaturedStationFile> = emptyList(),
    val resorts: List<FeaturedResortFile> = emptyList(),
)
