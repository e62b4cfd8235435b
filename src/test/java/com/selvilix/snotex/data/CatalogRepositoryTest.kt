package com.selvilix.snotex.data

import com.selvilix.snotex.data.api.SnowDataException
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.testing.FakeWeatherServer
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CatalogRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    private val app by lazy { DataHarness(tmp.root, server, clock) }

    private fun catalogRequests() = server.requestCount("/v1/snotel/stations")

    @Test
    fun catalogIsCachedOnDiskForThirtyDays() = runBlocking<Unit> {
        val first = app.repository.catalog()
        assertEquals(CatalogOrigin.NETWORK, first.origin)
        assertEquals(3, first.stations.size)
        assertEquals(CatalogOrigin.CACHE, app.repository.catalog().origin)

        clock.advance(Duration.ofDays(30).minusSeconds(1))
        val reopened = app.restart()
        assertEquals(CatalogResult(first.stations, CatalogOrigin.CACHE), reopened.repository.catalog())
        assertEquals(1, catalogRequests())

        clock.advance(Duration.ofSeconds(1))
        assertEquals(CatalogOrigin.NETWORK, reopened.repository.catalog().origin)
        assertEquals(2, catalogRequests())
    }

    @Test
    fun failedDownloadFallsBackToTheStaleCacheUnlessForcedOrUncached() = runBlocking<Unit> {
        val cached = app.repository.catalog().stations
        clock.advance(Duration.ofDays(31))
        server.fail("/v1/snotel/stations", 503)

        assertEquals(CatalogResult(cached, CatalogOrigin.STALE_CACHE), app.repository.catalog())
        assertEquals(RefreshFailure.Http(503), app.repository.stationCatalog.state.value.failure)
        assertThrows(SnowDataException::class.java) { runBlocking { app.repository.catalog(forceRefresh = true) } }

        val uncached = DataHarness(tmp.newFolder(), server, clock)
        assertThrows(SnowDataException::class.java) { runBlocking { uncached.repository.catalog() } }
    }

    @Test
    fun failedCacheWriteStillReturnsTheDownloadAndIsReported() = runBlocking<Unit> {
        blockWrites(tmp.root, "catalog.v1.json")

        assertEquals(CatalogOrigin.NETWORK, app.repository.catalog().origin)
        assertTrue(app.repository.stationCatalog.state.value.cacheWriteFailed)
    }

    @Test
    fun catalogUpdatesSavedStationsWithItsDetails() = runBlocking<Unit> {
        val berthoud = app.station("1050-CO-SNTL")
        app.repository.load()
        app.repository.add(berthoud.copy(name = "Berthoud (old name)", latitude = null))

        app.repository.catalog()

        val reopened = app.restart().repository.apply { load() }
        assertEquals(listOf(berthoud), reopened.state.value.entries.map { it.station })
    }
}
