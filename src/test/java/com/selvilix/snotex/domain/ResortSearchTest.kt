/*
 * Checks resort search: the sorted state list, and filtering by a text query or a state. The
 * catalog mixes a missing state, a blank one, lower-case codes and a slash-joined pair.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ResortSearchTest {

    private val valle = Resort("valle_nevado", "Valle Nevado")
    private val bogota = Resort("bogota_peak", "Bogotá Peak", state = "co")
    private val heavenly = Resort("heavenly_ca", "Heavenly", state = "nv/ca")
    private val altaUt = Resort("alta_ut", "alta", state = "UT")
    private val altaB = Resort("alta_b", "Alta", state = " ")
    private val catalog = listOf(valle, bogota, heavenly, altaUt, altaB)

    @Test
    fun statesAreSortedWithOtherOnceAtTheEnd() {
        // The missing and the blank state both land in Other, which appears once and last. The
        // "nv/ca" resort adds NV and no CA.
        assertEquals(listOf("CO", "NV", "UT", "Other"), ResortSearch.states(catalog))
    }

    @Test
    fun shortQueryFallsBackToStateFilterSortedByNameThenId() {
        // Trimmed to one letter, the query is too short, so only the Other state filter applies:
        // it matches the no-state and blank-state resorts, and "Alta" sorts before "Valle Nevado".
        assertEquals(listOf(altaB, valle), ResortSearch.filter(catalog, " a ", ResortInfo.OTHER_STATE))
        // "Alta" and "alta" tie on name, so their ids decide and alta_b comes before alta_ut.
        assertEquals(listOf(altaB, altaUt, bogota, heavenly, valle), ResortSearch.filter(catalog, "", null))
    }

    @Test
    fun queryMatchesNameIdOrStateIgnoringAccentsCaseAndStateFilter() {
        // A long enough query ignores the UT filter, and "BOGOTA" matches "Bogotá".
        assertEquals(listOf(bogota), ResortSearch.filter(catalog, "BOGOTA", "UT"))
        assertEquals(listOf(heavenly), ResortSearch.filter(catalog, "heavenly_", null))
        assertEquals(listOf(heavenly), ResortSearch.filter(catalog, " nv ", null))
    }
}
