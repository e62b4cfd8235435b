/*
 * Decodes the station catalog; stations has no default, so its key is required.
 */
package com.selvilix.snotex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StationCatalogDto(
    val stations: List<StationDto>,
)
