package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.FreshnessLine
import com.selvilix.snotex.domain.SnowTrend

/**
 * One tile of the Compare grid: either a [Filled] tile showing a chosen
 * place, or an [Empty] tile that invites a choice.
 *
 * Both variants carry a [slotNumber], so slot order is a fact the tiles know
 * rather than a convention the screen re-derives from list position.
 */
sealed interface CompareTile {
    val slotNumber: Int

    /**
     * Only sourceLine has a default. Every other field must be passed, so missing values such as
     * state or trendCaption are given explicitly as null.
     */
    data class Filled(
        override val slotNumber: Int,
        val place: ComparePlace,
        val name: String,
        val state: String?,
        val kindLabel: String,
        val sourceLine: String? = null,
        val depthText: String,
        val depthCaption: String,
        val deltaText: String,
        val trend: SnowTrend,
        val trendCaption: String?,
        val swe: CompareMetric,
        val temperature: CompareMetric,
        val freshness: FreshnessLine?,
        val spokenLabel: String,
    ) : CompareTile {
        /** The underlying place id, delegated rather than copied. */
        val stationId: String get() = place.id
    }

    /**
     * Holds nothing but its slot, so two Empty tiles are equal exactly when their slot numbers
     * match.
     */
    data class Empty(
        override val slotNumber: Int,
    ) : CompareTile
}
