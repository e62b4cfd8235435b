/*
 * Turns featured-group JSON into FeaturedGroup values, then matches each group's station triplets
 * to catalog stations by id; resolve takes the output of parse.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Parses `featured_station_groups.json` and resolves triplets against the
 * station roster.
 */
object FeaturedStations {
    const val ASSET_NAME = "featured_station_groups.json"

    /**
     * Unknown keys are ignored, so extra fields in the asset do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(json: String): List<FeaturedGroup> {
        val file = this.json.decodeFromString<FeaturedFile>(json)
        // Groups with an empty station list are dropped here, and resorts keep only their count.
        return file.groups
            .filter { it.stations.isNotEmpty() }
            .map { group ->
                FeaturedGroup(
                    id = group.id,
                    region = group.region,
                    description = group.description,
                    stations = group.stations.map { FeaturedStation(it.triplet, it.name) },
                    resortCount = group.resorts.size,
                )
            }
    }

    fun resolve(groups: List<FeaturedGroup>, catalog: List<Station>): List<ResolvedFeaturedGroup> {
        // If two catalog stations share an id, the later one wins.
        val byTriplet = catalog.associateBy { it.id }
        return groups.mapNotNull { group ->
            val resolved = group.stations.mapNotNull { byTriplet[it.triplet] }
            // Triplets missing from the catalog are skipped; a group with none matched is dropped
            // entirely.
            if (resolved.isEmpty()) return@mapNotNull null
            ResolvedFeaturedGroup(
                id = group.id,
                region = group.region,
                description = group.description,
                stations = resolved,
            )
        }
    }
}
