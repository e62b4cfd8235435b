/*
 * Tests the hourly and seven-day forecast paths of the forecast repository. Each test builds a
 * DataHarness over a temporary folder, a fake weather server and a test clock. The clock is
 * shared, so advancing it moves the repository's freshness and backoff checks and the server's
 * answers together. Tests call refresh or refreshSevenDay for one point and read that point's
 * entry from the repository state. Per-path request counts on the server show whether data came
 * from cache or from a new fetch, and restarting the harness shows what was kept on disk.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.testing.FakeWeatherServer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ForecastRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    /**
     * Lazy, so the harness reads tmp.root and the server only inside a test, after JUnit has
     * applied both rules.
     */
    private val app by lazy { DataHarness(tmp.root, server, clock) }
    private val point = Coordinates(39.8, -105.78)

    /**
     * Entries are keyed by the point written as "lat,lon", which here is "39.8,-105.78". getValue
     * throws if no entry exists for that key, which fails the test.
     */
    private fun entry(repository: ForecastRepository = app.forecasts) = repository.state.value.entries.getValue("39.8,-105.78")

    @Test
    fun hourlyForecastIsFetchedOnceWhileFreshAndKeptOnDisk() = runBlocking<Unit> {
        app.forecasts.refresh(point)

        val document = entry().document!!
        assertEquals(48, document.periods.size)
        assertTrue(document.periods.first().covers(clock.instant()))
        assertNull(entry().lastFailure)
        assertFalse(entry().isLoading)

        // Fourteen minutes after the fetch the forecast still counts as fresh, so this refresh
        // must make no request and both path counts stay at one.
        clock.advance(Duration.ofMinutes(14))
        app.forecasts.refresh(point)
        assertEquals(1, server.requestCount("/points/"))
        assertEquals(1, server.requestCount("/gridpoints/"))

        // restart gives a new harness over the same folder, and loadIfNeeded must rebuild the same
        // document from disk alone.
        val reopened = app.restart().forecasts.apply { loadIfNeeded() }
        assertEquals(document, entry(reopened).document)
    }

    @Test
    fun sevenDayForecastReusesTheResolvedPoint() = runBlocking<Unit> {
        app.forecasts.refresh(point)
        // Both counts below are expected to hold after the hourly refresh, so the seven-day call
        // must reuse the point it resolved.
        app.forecasts.refreshSevenDay(point)

        assertEquals(14, entry().sevenDay!!.periods.size)
        assertFalse(entry().sevenDayNotCovered)
        assertFalse(entry().isLoadingSevenDay)
        assertEquals(1, server.requestCount("/points/"))
    }

    @Test
    fun pointOutsideNwsCoverageMarksTheSevenDayForecastNotCovered() = runBlocking<Unit> {
        // The points lookup answers 404 with the INVALID_POINT body. The test expects this to set
        // sevenDayNotCovered and also record the Http(404) failure, with no forecast stored.
        server.fail("/points/", 404, FakeWeatherServer.INVALID_POINT)

        app.forecasts.refreshSevenDay(point)

        assertTrue(entry().sevenDayNotCovered)
        assertEquals(RefreshFailure.Http(404), entry().sevenDayFailure)
        assertNull(entry().sevenDay)
    }

    @Test
    fun failedHourlyRefreshWaitsFiveMinutesBeforeAskingAgain() = runBlocking<Unit> {
        server.fail("/gridpoints/", 500)
        app.forecasts.refresh(point)
        assertEquals(RefreshFailure.Http(500), entry().lastFailure)

        server.failures.clear()
        // Four minutes after the failure the repository must not ask again, so the gridpoints
        // count stays at one.
        clock.advance(Duration.ofMinutes(4))
        app.forecasts.refresh(point)
        assertEquals(1, server.requestCount("/gridpoints/"))

        // At five minutes the backoff has passed. The new request succeeds, and a success clears
        // lastFailure.
        clock.advance(Duration.ofMinutes(1))
        app.forecasts.refresh(point)
        assertEquals(2, server.requestCount("/gridpoints/"))
        assertNull(entry().lastFailure)
        assertEquals(48, entry().document!!.periods.size)
    }
}
