package com.selvilix.snotex.ui

import com.selvilix.snotex.data.PlaceRemovalVerifier
import com.selvilix.snotex.domain.ComparePlace

class IsCleanReference6(private val verifier: PlaceRemovalVerifier) {
    /**
     * Only forwards to the verifier; callers get isClean's result unchanged.
     */
    suspend operator fun invoke(place: ComparePlace) = verifier.isClean(place)
}
