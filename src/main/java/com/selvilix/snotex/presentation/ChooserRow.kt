package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.ComparePlace

/** One station row in the chooser sheet. */
data class ChooserRow(
    val place: ComparePlace,
    val name: String,
    val state: String?,
    val status: ChooserStatus,
) {
    /**
     * Read from place on every access, so it always matches place.id.
     */
    val stationId: String get() = place.id
}
