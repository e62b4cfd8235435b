package com.selvilix.snotex.domain

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Client-side resort search over the catalog. Matching is accent-insensitive and
 * case-insensitive over resort name, resort id, and browse state.
 */
object ResortSearch {

    /** Queries shorter than this are treated as empty (no text filtering). */
    const val MINIMUM_QUERY_LENGTH = 2

    /** Distinct, ordered browse states for the browse filter. [ResortInfo.OTHER_STATE] sorts last. */
    fun states(catalog: List<Resort>): List<String> {
        // Blank states all map to OTHER_STATE, so "Other" appears at most once and is appended
        // after the A→Z states.
        val distinct = catalog.map(ResortInfo::browseState).distinct()
        return distinct.filterNot { it == ResortInfo.OTHER_STATE }
            .sortedWith(String.CASE_INSENSITIVE_ORDER) +
            distinct.filter { it == ResortInfo.OTHER_STATE }
    }

    /** Filters [catalog] by [query], or by [stateFilter] when the query is too short, returning A→Z results. */
    fun filter(catalog: List<Resort>, query: String, stateFilter: String?): List<Resort> {
        val trimmed = query.trim()
        // A one-character query, after trimming, falls back to the state filter, and a null filter
        // returns the whole catalog. A longer query ignores stateFilter.
        if (trimmed.length < MINIMUM_QUERY_LENGTH) {
            return catalog
                .filter { stateFilter == null || ResortInfo.browseState(it) == stateFilter }
                .sortedWith(byName)
        }
        val needle = fold(trimmed)
        return catalog
            .filter { resort ->
                fold(resort.name).contains(needle) ||
                    fold(resort.id).contains(needle) ||
                    fold(ResortInfo.browseState(resort)).contains(needle)
            }
            .sortedWith(byName)
    }

    private val combiningMarks = Regex("\\p{M}+")

    /** Lowercases and strips combining marks so "Bogota" matches "Bogotá". */
    private fun fold(text: String): String {
        // NFD splits "á" into "a" plus a combining accent, which the regex then removes.
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        return combiningMarks.replace(normalized, "").lowercase()
    }

    /**
     * SECONDARY strength ignores case but not accents; ties on name fall back to id so the order
     * is deterministic.
     */
    private val byName: Comparator<Resort> =
        compareBy<Resort, String>(Collator.getInstance(Locale.ROOT).apply { strength = Collator.SECONDARY }) { it.name }
            .thenBy { it.id }
}
