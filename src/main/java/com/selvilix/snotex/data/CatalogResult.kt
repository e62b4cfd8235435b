/*
 * Pairs a loaded station list with the CatalogOrigin that says where it came from.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Station

data class CatalogResult(
    val stations: List<Station>,
    val origin: CatalogOrigin,
)
