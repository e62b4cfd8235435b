/*
 * Drives the weather.gov client against a local MockWebServer, with a fixed clock so that fetch
 * timestamps are predictable. Each test queues responses in the order the client will request
 * them, then reads the requests back to check paths and headers. The point lookup yields the
 * forecast links that the hourly and seven-day calls follow, so point runs first. The tests also
 * check how parsing drops bad rows and how failures map to RefreshFailure values and the
 * invalid-point flag.
 */
package com.selvilix.snotex.data.weather

import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.RefreshFailure
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NwsClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * Server root without its trailing slash; it serves as the client's base and as the host in
     * same-host forecast links.
     */
    private val base = server.url("/").toString().removeSuffix("/")
    /**
     * Fixed instant that every parsed document's fetchedAt must equal.
     */
    private val clock = Clock.fixed(Instant.parse("2025-01-15T18:00:00Z"), ZoneOffset.UTC)
    private val client = OkHttpNwsClient("SnoTeX-Test", clock, base)
    private val here = Coordinates(39.74561, -104.99939)

    @After
    fun tearDown() = server.shutdown()

    /**
     * MockWebServer serves queued responses first in, first out, one per request.
     */
    private fun reply(body: String, status: Int = 200) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * Passing another forecastHost builds links that point off this server, which tests the
     * same-host rule.
     */
    private fun pointReply(forecastHost: String = base) = reply(
        """{"properties":{"forecastHourly":"$forecastHost/gridpoints/BOU/62,60/forecast/hourly",
           "forecast":"$forecastHost/gridpoints/BOU/62,60/forecast","timeZone":"America/Denver"}}""",
    )

    /**
     * Runs the suspend call and returns the NwsException it must throw; the test fails if nothing
     * is thrown.
     */
    private fun failure(call: suspend () -> Any): NwsException =
        assertThrows(NwsException::class.java) { runBlocking { call() } }

    @Test
    fun pointLeadsToTheHourlyAndSevenDayForecasts() {
        pointReply()
        val point = runBlocking { client.point(here) }
        val pointRequest = server.takeRequest()
        // Coordinates are rounded to four decimals in the path: 39.74561 becomes 39.7456 and
        // -104.99939 becomes -104.9994.
        assertEquals("/points/39.7456,-104.9994", pointRequest.path)
        assertEquals("application/geo+json", pointRequest.getHeader("Accept"))
        assertEquals("SnoTeX-Test", pointRequest.getHeader("User-Agent"))

        reply(
            """{"properties":{"updated":"2025-01-15T10:32:11+00:00","periods":[
               {"startTime":"2025-01-15T11:00:00-07:00","endTime":"2025-01-15T12:00:00-07:00","temperature":28,"temperatureUnit":"F",
                "shortForecast":"Snow Showers","probabilityOfPrecipitation":{"value":60}},
               {"startTime":"2025-01-15T12:00:00-07:00","temperature":"29.5","temperatureUnit":"F"},
               {"startTime":"noon"}, "junk"]}}""",
        )
        val hourly = runBlocking { client.hourlyForecast(point) }
        assertEquals("/gridpoints/BOU/62,60/forecast/hourly", server.takeRequest().path)
        // The integer 28 passes through unchanged and the string "29.5" is parsed and rounded to
        // 30. The "noon" row and the "junk" entry are dropped without failing the document.
        assertEquals(listOf(28, 30), hourly.periods.map { it.temperature })
        // This period has no endTime. Its start, 12:00-07:00, is 19:00Z, so the expected end of
        // 20:00Z is one hour later.
        assertEquals(Instant.parse("2025-01-15T20:00:00Z"), hourly.periods[1].end)
        assertEquals(60, hourly.periods[0].precipitationChancePercent)
        assertEquals(Instant.parse("2025-01-15T10:32:11Z"), hourly.issuedAt)
        assertEquals(clock.instant(), hourly.fetchedAt)
        // The zone comes from the earlier point response, not from the hourly document.
        assertEquals("America/Denver", hourly.timeZoneId)

        reply(
            """{"properties":{"updateTime":"2025-01-15T10:00:00+00:00","periods":[
               {"name":"Tonight","startTime":"2025-01-15T18:00:00-07:00","endTime":"2025-01-16T06:00:00-07:00","temperature":12,"temperatureUnit":"F"},
               {"name":"This Afternoon","startTime":"2025-01-15T11:00:00-07:00","endTime":"2025-01-15T18:00:00-07:00"},
               {"name":"Repeat","startTime":"2025-01-15T18:00:00-07:00","endTime":"2025-01-16T06:00:00-07:00"},
               {"name":"Open-ended","startTime":"2025-01-16T06:00:00-07:00"}]}}""",
        )
        val sevenDay = runBlocking { client.sevenDayForecast(point) }
        assertEquals("/gridpoints/BOU/62,60/forecast", server.takeRequest().path)
        // Periods are sorted by start. Repeat shares Tonight's start and is dropped, and
        // Open-ended, which has no endTime, is dropped too.
        assertEquals(listOf("This Afternoon", "Tonight"), sevenDay.periods.map { it.name })
        // The offset of the first period after sorting: -07:00 is -25200 seconds.
        assertEquals(-7 * 3600, sevenDay.firstOffsetSeconds)
        // The seven-day document takes its time from updateTime, whereas the hourly document used
        // updated.
        assertEquals(Instant.parse("2025-01-15T10:00:00Z"), sevenDay.updatedAt)
    }

    @Test
    fun invalidPointProblemSetsTheNotCoveredFlagAndAPlain404DoesNot() {
        // A 404 with the InvalidPoint problem type sets invalidPoint and still reports Http(404);
        // a 404 with another type leaves the flag false.
        reply("""{"type":"https://api.weather.gov/problems/InvalidPoint","title":"Invalid Point","status":404}""", 404)
        val outside = failure { client.point(here) }
        assertTrue(outside.invalidPoint)
        assertEquals(RefreshFailure.Http(404), outside.failure)

        reply("""{"type":"https://api.weather.gov/problems/NotFound"}""", 404)
        assertFalse(failure { client.point(here) }.invalidPoint)
    }

    @Test
    fun forecastLinkOnAnotherHostIsRefusedWithoutARequest() {
        pointReply(forecastHost = "https://elsewhere.example")
        val point = runBlocking { client.point(here) }

        assertEquals(RefreshFailure.Unreadable, failure { client.hourlyForecast(point) }.failure)
        assertEquals(RefreshFailure.Unreadable, failure { client.sevenDayForecast(point) }.failure)
        // Only the point request reached the server, so both forecast calls failed before sending
        // anything.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun droppedConnectionServerErrorAndUnreadableBodyMapToTheirFailures() {
        // First, while no connection is pooled: the policy applies to a new connection.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // DISCONNECT_AT_START drops the socket before any response arrives, which maps to Network.
        assertEquals(RefreshFailure.Network, failure { client.point(here) }.failure)

        // A non-JSON body with status 500 is reported as Http(500), not Unreadable.
        reply("oops", 500)
        val serverError = failure { client.point(here) }
        assertEquals(RefreshFailure.Http(500), serverError.failure)
        assertFalse(serverError.invalidPoint)

        // A point response without forecastHourly and timeZone is refused as Unreadable.
        reply("""{"properties":{"forecast":"$base/gridpoints/BOU/1,1/forecast"}}""")
        assertEquals(RefreshFailure.Unreadable, failure { client.point(here) }.failure)
    }
}
