/*
 * Tests the nearby lookup and the nearby refresh. The lookup asks the station catalog for stations
 * near a point and keeps only those whose observations report snow depth. Each depth answer is
 * remembered, across restarts too, so a repeated lookup issues no new observation requests. A
 * catalog failure starts a backoff that only force bypasses. Refresh leaves saved stations to the
 * main repository and fetches history only for the station named by withHistoryFor.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.testing.FakeWeatherServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NearbySnowRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    private val app by lazy { DataHarness(tmp.root, server, clock) }
    private val nearBerthoud = Coordinates(39.79, -105.77)

    /**
     * Sums observation requests over every fake site, whichever station the request was for.
     */
    private fun observationRequests() = server.sites.sumOf { server.requestCount("/v1/snotel/stations/${it.id}/observations") }

    @Test
    fun nearbyKeepsStationsThatReportDepthNearestFirstAndRemembersEachAnswer() = runBlocking<Unit> {
        val found = app.nearby.nearby(nearBerthoud) as NearbyLookup.Found

        // Dry Gulch (1000) does not report depth, so it is dropped. The two that remain are
        // ordered nearest first from the point near Berthoud.
        assertEquals(listOf("1050:CO:SNTL", "663:CO:SNTL"), found.stations.map { it.station.id })
        assertFalse(found.incomplete)
        // A false answer is remembered as well, so Dry Gulch is not asked again either.
        assertEquals(mapOf("1050:CO:SNTL" to true, "1000:CO:SNTL" to false, "663:CO:SNTL" to true), app.nearby.state.value.reportsDepth)
        assertEquals(3, observationRequests())

        // Three requests before and three after the restart, so the remembered answers were read
        // from disk.
        val again = app.restart().nearby.nearby(nearBerthoud) as NearbyLookup.Found
        assertEquals(found.stations, again.stations)
        assertEquals(3, observationRequests())
    }

    @Test
    fun catalogFailureIsReportedAndNotAskedAgainDuringTheBackoffUnlessForced() = runBlocking<Unit> {
        server.fail("/v1/snotel/stations", 503)

        assertEquals(NearbyLookup.CatalogUnavailable(RefreshFailure.Http(503)), app.nearby.nearby(nearBerthoud))
        assertEquals(NearbyLookup.CatalogUnavailable(RefreshFailure.Http(503)), app.nearby.nearby(nearBerthoud))
        // requestCount() with no path counts every request. The second lookup falls inside the
        // backoff and makes none.
        assertEquals(1, server.requestCount())

        app.nearby.nearby(nearBerthoud, force = true)
        assertEquals(2, server.requestCount())
    }

    @Test
    fun refreshLeavesSavedStationsToTheDashboardAndFetchesHistoryOnlyForTheViewedOne() = runBlocking<Unit> {
        val berthoud = app.station("1050-CO-SNTL")
        val joeWright = app.station("663-CO-SNTL")
        val dryGulch = app.station("1000-CO-SNTL")
        app.repository.load()
        app.repository.add(berthoud)

        // Berthoud is saved, so its readings go to the saved-station entry rather than the nearby
        // entries. Only Joe Wright gets history.
        app.nearby.refresh(listOf(berthoud, joeWright, dryGulch), withHistoryFor = joeWright.id)

        assertNotNull(app.repository.state.value.entries.single().latest)
        val entries = app.nearby.state.value.entries
        assertEquals(setOf(joeWright.id, dryGulch.id), entries.keys)
        assertEquals(10, entries.getValue(joeWright.id).history.size)
        assertTrue(entries.getValue(dryGulch.id).depthNotReported)
        // Dry Gulch does not report depth, so no observation history is requested for it.
        assertEquals(0, server.requestCount("/v1/snotel/stations/1000-CO-SNTL/observations"))

        // After a restart, loadIfNeeded must restore the nearby entries from disk.
        val reopened = app.restart().nearby.apply { loadIfNeeded() }
        assertEquals(entries.getValue(joeWright.id).latest, reopened.state.value.entries.getValue(joeWright.id).latest)
    }
}
