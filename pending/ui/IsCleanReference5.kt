package com.selvilix.snotex.ui

import com.selvilix.snotex.data.PlaceRemovalVerifier
import com.selvilix.snotex.domain.ComparePlace

class IsCleanReference5(private val verifier: PlaceRemovalVerifier) {
    /**
     * Each call delegates to the verifier's isClean for the given place.
     */
    suspend operator fun invoke(place: ComparePlace) = verifier.isClean(place)
}
