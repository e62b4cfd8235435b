/*
 * Checks the diagnostics list filter. A level chip first narrows the events; then a trimmed,
 * case-insensitive search keeps those whose message, name or source contains the text, in their
 * original order. Also checks when the filter choices stack.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.DiagnosticsEvent
import com.selvilix.snotex.domain.DiagnosticsLevel
import com.selvilix.snotex.presentation.DiagnosticsEventFilter.LevelFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class DiagnosticsEventFilterTest {

    /**
     * Every event shares one timestamp, so only the level, source, name and message vary.
     */
    private fun event(level: DiagnosticsLevel, source: String, name: String, message: String) =
        DiagnosticsEvent(Instant.parse("2025-03-12T18:00:00Z"), level, source, name, message)

    private val info = event(DiagnosticsLevel.INFO, "SnowRepository", "refresh.ok", "Fetched 3 stations")
    private val warn = event(DiagnosticsLevel.WARN, "ForecastRepository", "forecast.stale", "Served the saved forecast")
    private val error = event(DiagnosticsLevel.ERROR, "SnowRepository", "refresh.failed", "HTTP 503 from the data service")
    private val debug = event(DiagnosticsLevel.DEBUG, "App", "app.launch", "Cold start")
    private val events = listOf(info, warn, error, debug)

    @Test
    fun levelChipsKeepOnlyTheirLevelsInOrder() {
        // ALL keeps all four events in order, including DEBUG.
        assertEquals(events, DiagnosticsEventFilter.apply(events, "", LevelFilter.ALL))
        assertEquals(listOf(warn, error), DiagnosticsEventFilter.apply(events, "", LevelFilter.WARNINGS_AND_ERRORS))
        assertEquals(listOf(error), DiagnosticsEventFilter.apply(events, "", LevelFilter.ERRORS))
    }

    @Test
    fun searchMatchesMessageNameOrSourceIgnoringCaseAndWithinTheLevel() {
        // Surrounding spaces are trimmed and case is ignored, so the query matches the source of
        // both SnowRepository events.
        assertEquals(listOf(info, error), DiagnosticsEventFilter.apply(events, "  snowREPOSITORY ", LevelFilter.ALL))
        assertEquals(listOf(warn), DiagnosticsEventFilter.apply(events, "STALE", LevelFilter.ALL))
        assertEquals(listOf(error), DiagnosticsEventFilter.apply(events, "data service", LevelFilter.ERRORS))
        // The warning mentions forecast but falls outside the errors chip, so nothing remains.
        assertEquals(emptyList<DiagnosticsEvent>(), DiagnosticsEventFilter.apply(events, "forecast", LevelFilter.ERRORS))
        // A blank query filters nothing.
        assertEquals(events, DiagnosticsEventFilter.apply(events, "   ", LevelFilter.ALL))

        // The cases sit on both sides of two limits: width 599 against 600, and font scale 1.5
        // against 1.49.
        assertTrue(DiagnosticsEventFilter.stackChoices(599, 1.0f))
        assertTrue(DiagnosticsEventFilter.stackChoices(800, 1.5f))
        assertFalse(DiagnosticsEventFilter.stackChoices(600, 1.49f))
    }
}
