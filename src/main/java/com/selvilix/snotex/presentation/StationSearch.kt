package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.Station
import java.text.Normalizer
import java.util.Locale

/**
 * Pure station-search/filter logic for the Stations screen: NFD diacritic folding, a State-dimension filter,
 * AND-composed with query matching (name, id head, state), ordered name-start matches before
 * contains-matches, each group sorted case-insensitively by name.
 */
object StationSearch {

    /** The distinct, non-blank state values present in [catalog], sorted ascending. */
    fun states(catalog: List<Station>): List<String> = catalog
        .mapNotNull { it.state }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    /**
     * [catalog] narrowed by the optional [stateFilter] (exact match) AND by [query]. A blank
     * query returns the state-filtered catalog sorted case-insensitively by name.
     */
    fun filter(catalog: List<Station>, query: String, stateFilter: String?): List<Station> {
        // A null filter keeps every station; otherwise the state must match exactly, including
        // case.
        val scoped = if (stateFilter == null) catalog else catalog.filter { it.state == stateFilter }
        val q = query.trim()
        if (q.isEmpty()) return scoped.sortedWith(byName)
        val folded = fold(q)
        // A digits-only query also matches a prefix of the id's part before the first ':'.
        val numericQuery = folded.all { it.isDigit() }
        // The state test compares the trimmed raw query, not the folded one, so accents must
        // match, and a null state never matches.
        val matched = scoped.filter { station ->
            fold(station.name).contains(folded)
                || (numericQuery && station.id.substringBefore(':').startsWith(folded))
                || station.state.equals(q, ignoreCase = true)
        }
        // Name-start matches first, then the rest — case-insensitive name within each group.
        val (startsWith, contains) = matched.partition { fold(it.name).startsWith(folded) }
        // A name-start match is also a contains match, so the partition only reorders and no
        // station appears twice.
        return startsWith.sortedWith(byName) + contains.sortedWith(byName)
    }

    /**
     * Equal names fall back to id, so the order stays deterministic.
     */
    private val byName = compareBy<Station, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
        .thenBy { it.id }

    /**
     * Strips combining marks after NFD decomposition, then lowercases ("Gáteway" == "gateway").
     */
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
}
