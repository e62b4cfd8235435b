package com.selvilix.snotex.domain

/** Which place a compare slot holds: the place's type and its non-blank id. */
data class ComparePlace(
    val type: PlaceType,
    val id: String,
) {
    /**
     * Fails with IllegalArgumentException, so every instance has a non-blank id.
     */
    init {
        require(id.isNotBlank()) { "A Compare place id cannot be blank" }
    }
}
