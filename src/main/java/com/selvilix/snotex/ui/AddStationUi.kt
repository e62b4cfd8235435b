package com.selvilix.snotex.ui

import com.selvilix.snotex.data.ResolvedFeaturedGroup
import com.selvilix.snotex.domain.Station

/**
 * Immutable state of the add-station screen. The defaults describe a freshly opened screen:
 * catalogue loading, no query or state filter, browsing, nothing saved, and not planning a group.
 */
data class AddStationUi(
    /** Where loading the catalogue stands. Starts as [CatalogLoad.Loading]. */
    val load: CatalogLoad = CatalogLoad.Loading,
    val query: String = "",
    val stateFilter: String? = null,
    val states: List<String> = emptyList(),
    /** Curated groups shown as the featured rail. */
    val featured: List<ResolvedFeaturedGroup> = emptyList(),
    val stations: List<Station> = emptyList(),
    /** True before the user searches or filters. */
    val isBrowsing: Boolean = true,
    /** Ids already held by a place. */
    val savedIds: Set<String> = emptySet(),
    // -- group mode --
    val forGroup: Boolean = false,
    val groupName: String? = null,
    val inGroupIds: Set<String> = emptySet(),
    /** True when the linked group no longer exists. */
    val groupGone: Boolean = false,
    val message: String? = null,
    // -- removing a held place, confirmed on this screen --
    val pendingRemoval: PendingPlaceRemoval? = null,
    val isRemoving: Boolean = false,
    val isAdding: Boolean = false,
)
