/*
 * Checks conversion between the colon-separated triplet station id and the dash-separated
 * canonical form. Malformed input must throw an exception that carries the raw string.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StationIdTest {

    @Test
    fun convertsBetweenTripletAndCanonicalForms() {
        assertEquals("1050-CO-SNTL", StationId.canonicalFromTriplet("1050:CO:SNTL"))
        assertEquals("1050:CO:SNTL", StationId.tripletFromCanonical("1050-CO-SNTL"))
    }

    @Test
    fun rejectsWrongPieceCountIncludingInputAlreadyInTargetForm() {
        // Each input needs exactly three pieces. A canonical id has no colons, so it counts as one
        // piece.
        for (raw in listOf("1050:CO", "1050:CO:SNTL:X", "1050-CO-SNTL")) {
            val e = assertThrows(MalformedStationIdException::class.java) { StationId.canonicalFromTriplet(raw) }
            assertEquals(raw, e.raw)
        }
    }

    @Test
    fun rejectsEmptyPieces() {
        // Three pieces are still rejected when any one of them is empty.
        for (raw in listOf("1050--SNTL", "-CO-SNTL", "1050-CO-")) {
            val e = assertThrows(MalformedStationIdException::class.java) { StationId.tripletFromCanonical(raw) }
            assertEquals(raw, e.raw)
        }
    }
}
