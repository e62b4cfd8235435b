/*
 * Tests the saved-station repository: adding, refreshing, backoff and unreadable files. Stations
 * are added after load and refreshed against the fake server. Per-path request counts show when
 * the fifteen-minute freshness window or the five-minute failure backoff stopped a fetch. Latest
 * readings, daily history and hourly history are fetched separately, so a failure in one must not
 * discard another. An unreadable saved-stations file is flagged and never overwritten by an add.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SnowRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    private val app by lazy { DataHarness(tmp.root, server, clock) }
    private val berthoud by lazy { app.station("1050-CO-SNTL") }
    private val joeWright by lazy { app.station("663-CO-SNTL") }
    private val dryGulch by lazy { app.station("1000-CO-SNTL") }

    /**
     * single throws unless exactly one entry has this id.
     */
    private fun SnowRepository.entry(id: String): StationEntry = state.value.entries.single { it.station.id == id }

    /**
     * Advances the clock shared by the repository and the fake server.
     */
    private fun minutes(n: Long) = clock.advance(Duration.ofMinutes(n))

    @Test
    fun addSavesEachStationOnceSortedByName() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(joeWright)
        app.repository.add(berthoud)
        // The second add of Berthoud is ignored. The reopened list holds each station once, sorted
        // by name rather than by the order added.
        app.repository.add(berthoud)

        val reopened = app.restart().repository.apply { load() }
        assertEquals(listOf("Berthoud Summit", "Joe Wright"), reopened.state.value.entries.map { it.station.name })
    }

    @Test
    fun refreshFetchesLatestAndHistoryOnlyForDepthStationsAndCachesThem() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        // Dry Gulch is added as a station that does not report depth.
        app.repository.add(dryGulch)

        app.repository.refresh()

        val entry = app.repository.entry(berthoud.id)
        // The fake server's latest depth for Berthoud comes out as 32.0 inches.
        assertEquals(32.0, entry.latest!!.depthInches, 1e-9)
        assertEquals(10, entry.history.size)
        assertEquals(clock.instant(), entry.lastFetchedAt)
        assertNull(entry.lastRefreshFailure)
        assertTrue(app.repository.entry(dryGulch.id).depthNotReported)
        assertEquals(1, server.requestCount("/v1/snotel/stations/1050-CO-SNTL/observations"))
        // No history is requested for Dry Gulch, because it reports no depth.
        assertEquals(0, server.requestCount("/v1/snotel/stations/1000-CO-SNTL/observations"))

        val reopened = app.restart().repository.apply { load() }
        assertEquals(entry.latest, reopened.entry(berthoud.id).latest)
        assertEquals(entry.history, reopened.entry(berthoud.id).history)
    }

    @Test
    fun freshStationIsNotRefetchedUntilItsSnapshotIsFifteenMinutesOld() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        app.repository.refresh()

        // At 14 minutes the snapshot is still fresh, so the latest count stays at one.
        minutes(14)
        app.repository.refresh()
        assertEquals(1, server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest"))

        // At 15 minutes the snapshot is stale and is fetched again.
        minutes(1)
        app.repository.refresh()
        assertEquals(2, server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest"))
    }

    @Test
    fun failedRefreshKeepsTheReadingsAndBacksOffUnlessForced() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        app.repository.refresh()
        val latest = app.repository.entry(berthoud.id).latest

        // Sixteen minutes makes the snapshot stale, so this refresh tries and fails. The earlier
        // latest reading must stay in place.
        minutes(16)
        server.fail("/v1/snotel/stations/1050-CO-SNTL/latest", 503)
        app.repository.refresh()
        assertEquals(RefreshFailure.Http(503), app.repository.entry(berthoud.id).lastRefreshFailure)
        assertEquals(latest, app.repository.entry(berthoud.id).latest)

        // Four minutes after the failure is inside the backoff, so no request is made. force then
        // bypasses the backoff.
        minutes(4)
        app.repository.refresh()
        assertEquals(2, server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest"))
        app.repository.refresh(force = true)
        assertEquals(3, server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest"))
    }

    @Test
    fun failedHistoryKeepsTheNewReadingsAndRecordsTheFailure() = runBlocking<Unit> {
        // Only the history path fails. The latest reading must still be stored, with an empty
        // history and the Http(500) failure recorded.
        server.fail("/v1/snotel/stations/1050-CO-SNTL/observations", 500)
        app.repository.load()
        app.repository.add(berthoud)

        app.repository.refresh()

        val entry = app.repository.entry(berthoud.id)
        assertEquals(32.0, entry.latest!!.depthInches, 1e-9)
        assertTrue(entry.history.isEmpty())
        assertEquals(RefreshFailure.Http(500), entry.lastRefreshFailure)
    }

    @Test
    fun hourlyRefreshStoresReadingsAndAMissingRouteIsNoFailure() = runBlocking<Unit> {
        // A 404 whose body names route_not_found, on Joe Wright's hourly route only.
        server.fail("/v1/snotel/stations/663-CO-SNTL/observations/hourly", 404, FakeWeatherServer.errorBody("route_not_found"))
        app.repository.load()
        app.repository.add(berthoud)
        app.repository.add(joeWright)

        app.repository.refreshHourly(berthoud.id)
        app.repository.refreshHourly(joeWright.id)

        val hourly = app.repository.entry(berthoud.id)
        // Berthoud gets 72 hourly readings, stamped with the clock's instant.
        assertEquals(72, hourly.hourlyHistory.size)
        assertEquals(clock.instant(), hourly.hourlyFetchedAt)
        val noRoute = app.repository.entry(joeWright.id)
        // A missing route is recorded as hourlyRouteUnavailable, not as hourlyFailure.
        assertTrue(noRoute.hourlyRouteUnavailable)
        assertNull(noRoute.hourlyFailure)
        assertTrue(noRoute.hourlyHistory.isEmpty())
    }

    @Test
    fun unreadableSavedStationsAreFlaggedAndNotOverwrittenByABatchAdd() = runBlocking<Unit> {
        // Truncated JSON, so the saved-stations file cannot be read.
        val file = File(tmp.root, "saved_stations.v1.json").apply { writeText("{\"stations\":") }

        app.repository.load()
        assertTrue(app.repository.state.value.savedStationsUnreadable)
        // The batch add reports the unreadable file and leaves the file's text unchanged.
        assertEquals(BatchAddResult.SavedStationsUnreadable, app.repository.addAll(listOf(berthoud)))
        assertEquals("{\"stations\":", file.readText())
        // The file exists but cannot be read, which is a different state from an absent file.
        assertFalse(app.repository.savedStationsFileAbsent())
    }

    @Test
    fun addingOneStationOverAnUnreadableFileFailsAndLeavesTheFileAsItIs() = runBlocking<Unit> {
        val file = File(tmp.root, "saved_stations.v1.json").apply { writeText("not json") }

        app.repository.load()
        // A single add over the unreadable file throws IOException, and the file keeps its
        // original text.
        assertThrows(IOException::class.java) { runBlocking { app.repository.add(berthoud) } }
        assertEquals("not json", file.readText())
    }
}
