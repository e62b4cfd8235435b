/*
 * Narrows a station list to SNOTEL stations, matching SNTL case-insensitively, or returns it
 * unchanged.
 */
package com.selvilix.snotex.domain

enum class CatalogScope(val title: String) {
    SNOTEL_ONLY("SNOTEL Only"),
    ALL_NETWORKS("All Networks");

    fun filter(stations: List<Station>): List<Station> {
        return when (this) {
            ALL_NETWORKS -> stations
            SNOTEL_ONLY -> stations.filter { station ->
                val network = station.network?.trim()?.takeIf { it.isNotEmpty() }
                if (network != null) {
                    network.uppercase() == "SNTL"
                } else {
                    // Without a network, fall back to the network suffix of the station id
                    station.id.uppercase().endsWith(":SNTL")
                }
            }
        }
    }
}
