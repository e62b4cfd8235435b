package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

/**
 * The featured stations resolved against the station catalog: the stations to
 * use, which of them are placeholders, and the entries the catalog lacks.
 */
data class StarterResolution(
    val stations: List<Station>,
    val placeholderIds: Set<String>,
    val notInCatalog: List<FeaturedStation>,
) {
    /**
     * Counts distinct triplets, so repeated entries make this smaller than stations.size.
     */
    val placeholders: Int get() = placeholderIds.size

    companion object {
        /**
         * Without a [catalog] every entry becomes a [placeholder]. With one,
         * every entry is split by whether the catalog has its triplet; found
         * entries take the catalog's record.
         */
        fun resolve(entries: List<FeaturedStation>, catalog: List<Station>?): StarterResolution {
            // With no catalog nothing can be checked, so notInCatalog stays empty.
            if (catalog == null) {
                return StarterResolution(
                    stations = entries.map { it.placeholder() },
                    placeholderIds = entries.mapTo(LinkedHashSet()) { it.triplet },
                    notInCatalog = emptyList(),
                )
            }
            // For duplicate ids in the catalog, associateBy keeps the last record.
            val byId = catalog.associateBy { it.id }
            val stations = mutableListOf<Station>()
            val missing = mutableListOf<FeaturedStation>()
            for (entry in entries) {
                val enriched = byId[entry.triplet]
                // Output keeps entry order; an entry repeated in the list is added twice.
                if (enriched != null) stations.add(enriched) else missing.add(entry)
            }
            // Found stations are catalog records, so none is a placeholder.
            return StarterResolution(stations, emptySet(), missing)
        }
    }
}
