/*
 * Tests the HTTP snow-data source against MockWebServer with replies queued in advance. The source
 * is built over an OkHttp client and a fixed clock, so request paths and station-local dates can
 * be checked exactly. Tests cover unit conversion, date windows, row filtering and sorting, and
 * how HTTP statuses and bodies map onto SnowDataException kinds. A 404 naming a missing route is
 * the one case that becomes a result (RouteUnavailable) instead of an error, and only on the
 * hourly path.
 */
package com.selvilix.snotex.data.api

import com.selvilix.snotex.data.api.SnowDataException.Kind
import com.selvilix.snotex.domain.ReadingSource
import com.selvilix.snotex.domain.Station
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AxysWeatherSnowSourceTest {
    /**
     * Started when the object is built. JUnit builds a new instance for each test, and tearDown
     * shuts this server down.
     */
    private val server = MockWebServer().apply { start() }

    // 05:00 UTC on the 15th is still the evening of the 14th in Denver, the station's zone.
    private val clock = Clock.fixed(Instant.parse("2025-01-15T05:00:00Z"), ZoneOffset.UTC)
    /**
     * Client points at the mock server's root and sends "SnoTeX-Test" as its User-Agent.
     */
    private val source = AxysWeatherSnowSource(OkHttpAxysWeatherClient(server.url("/").toString(), "SnoTeX-Test"), clock)
    private val station = Station("1050:CO:SNTL", "Berthoud Summit", "CO", null, 39.8, -105.78, "SNTL", "America/Denver")

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each request takes the next queued reply, in order.
     */
    private fun reply(body: String, status: Int = 200) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * Runs the suspend call and returns the SnowDataException it must throw. Any other outcome
     * fails the test.
     */
    private fun failure(call: suspend () -> Any): SnowDataException =
        assertThrows(SnowDataException::class.java) { runBlocking { call() } }

    @Test
    fun catalogMapsHyphenIdsToTripletsAndMetersToFeetAndDropsMalformedIds() {
        reply(
            """{"stations":[{"stationId":"1050-CO-SNTL","name":"Berthoud Summit","stateCode":"CO","elevationMeters":3048,""" +
                """"latitude":39.8,"longitude":-105.78,"network":"SNTL","timezone":"America/Denver","extra":true},""" +
                """{"stationId":"broken","name":"Nowhere"}]}""",
        )

        // The second station's id "broken" is dropped, while the unknown "extra" field on the
        // first is ignored.
        val stations = runBlocking { source.stations() }

        val request = server.takeRequest()
        assertEquals("/v1/snotel/stations", request.path)
        assertEquals("SnoTeX-Test", request.getHeader("User-Agent"))
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals(listOf("1050:CO:SNTL"), stations.map { it.id })
        // 3048 m divided by 0.3048 m per foot gives 10000.0 ft.
        assertEquals(10000.0, stations.single().elevationFeet!!, 1e-6)
        assertEquals("America/Denver", stations.single().timeZoneId)
    }

    @Test
    fun latestReadingsConvertMillimetersToInchesAndCelsiusToFahrenheit() {
        reply(
            """{"station":{"stationId":"1050-CO-SNTL","name":"Berthoud Summit"},
               "snowDepth":{"value":812.8,"unit":"mm","date":"2025-01-14","observedAt":"2025-01-14T21:00:00-07:00","source":"hourly"},
               "swe":{"value":254.0,"unit":"mm","date":"2025-01-14","source":"daily"},
               "temperature":{"value":-10.0,"unit":"degC","date":"2025-01-14","source":"hourly"},
               "warnings":["served_from_stale_cache"]}""",
        )

        val latest = runBlocking { source.latestReadings(station) }

        assertEquals("/v1/snotel/stations/1050-CO-SNTL/latest", server.takeRequest().path)
        val depth = latest.depth!!
        // 812.8 mm divided by 25.4 mm per inch gives 32.0 inches.
        assertEquals(32.0, depth.depthInches, 1e-9)
        assertEquals(LocalDate.parse("2025-01-14"), depth.observedOn)
        assertEquals(OffsetDateTime.parse("2025-01-14T21:00:00-07:00"), depth.observedAt)
        assertEquals(ReadingSource.HOURLY, depth.source)
        // 254.0 mm divided by 25.4 gives 10.0 inches.
        assertEquals(10.0, latest.supplemental.sweInches!!.value, 1e-9)
        assertEquals(ReadingSource.DAILY, latest.supplemental.sweInches!!.source)
        // -10 °C times 9/5, plus 32, gives 14 °F.
        assertEquals(14.0, latest.supplemental.temperatureFahrenheit!!.value, 1e-9)
        // Set because the warnings list contains served_from_stale_cache.
        assertTrue(latest.servedFromStaleCache)
    }

    @Test
    fun dailyHistoryAsksForTheStationLocalWindowAndSortsRowsByDay() {
        reply(
            """{"stationId":"1050-CO-SNTL","unit":"mm","observations":[
               {"date":"2025-01-14","value":812.8},{"date":"2025-01-12","value":null},{"date":"2025-01-10","value":762.0,"unit":"MM"}]}""",
        )

        val history = runBlocking { source.depthHistory(station, 7) }

        // Station-local today is the 14th; the window reaches back 7 days plus the 2-day allowance.
        assertEquals(
            "/v1/snotel/stations/1050-CO-SNTL/observations?element=SNWD&start=2025-01-05&end=2025-01-14",
            server.takeRequest().path,
        )
        // The null row is dropped and the rest are sorted by day. The "MM" unit on the 10th is
        // accepted, and 762.0 mm gives 30.0 inches.
        assertEquals(listOf("2025-01-10", "2025-01-14"), history.map { it.day.toString() })
        assertEquals(30.0, history[0].depthInches, 1e-9)
        assertEquals(32.0, history[1].depthInches, 1e-9)
    }

    @Test
    fun hourlyHistoryClampsHoursKeepsTimedRowsInOrderAndReadsTheStaleMark() {
        reply(
            """{"stationId":"1050-CO-SNTL","unit":"mm","cache":"stale","observations":[
               {"observedAt":"2025-01-14T22:00:00-07:00","value":812.8},{"observedAt":"2025-01-14T20:00:00-07:00","value":787.4},
               {"observedAt":"yesterday","value":700.0},{"observedAt":"2025-01-14T21:00:00-07:00","value":null}]}""",
        )

        val result = runBlocking { source.hourlyDepthHistory(station, 1000) } as HourlyDepthResult.Readings

        // 1000 hours are asked for, but the request carries 744, so the hour count is capped.
        assertEquals("/v1/snotel/stations/1050-CO-SNTL/observations/hourly?element=SNWD&hours=744", server.takeRequest().path)
        // The row with an unparseable time and the null row are dropped. The rest sort ascending
        // and keep their -07:00 offset. 787.4 mm gives 31.0 inches.
        assertEquals(listOf("2025-01-14T20:00-07:00", "2025-01-14T22:00-07:00"), result.readings.map { it.observedAt.toString() })
        assertEquals(31.0, result.readings[0].depthInches, 1e-9)
        // Set from "cache":"stale" in the body.
        assertTrue(result.servedFromStaleCache)
    }

    @Test
    fun stationNotFoundIsAnErrorWhileAMissingRouteOnlyDegradesHourlyHistory() {
        reply("""{"error":"station_not_found","message":"No such station"}""", 404)
        // A 404 that names station_not_found is an error even on the hourly path.
        assertEquals(Kind.NOT_FOUND, failure { source.hourlyDepthHistory(station, 72) }.kind)

        reply("""{"error":"route_not_found"}""", 404)
        // The same status with route_not_found is a result, not an exception.
        assertEquals(HourlyDepthResult.RouteUnavailable, runBlocking { source.hourlyDepthHistory(station, 72) })

        reply("<html>Not Found</html>", 404)
        val latest = failure { source.latestReadings(station) }
        // A 404 without a JSON error on the latest path is ROUTE_NOT_FOUND and keeps the status
        // code.
        assertEquals(Kind.ROUTE_NOT_FOUND, latest.kind)
        assertEquals(404, latest.statusCode)
    }

    @Test
    fun droppedConnectionBadRequestAndServerErrorHaveTheirOwnKinds() {
        // First, while no connection is pooled: the policy applies to a new connection.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val transport = failure { source.stations() }
        assertEquals(Kind.TRANSPORT, transport.kind)
        // A dropped connection has no HTTP status, so statusCode is null.
        assertNull(transport.statusCode)

        reply("""{"error":"bad_request"}""", 400)
        val badRequest = failure { source.stations() }
        assertEquals(Kind.BAD_REQUEST to 400, badRequest.kind to badRequest.statusCode)

        reply("""{"error":"upstream_failed"}""", 503)
        val server503 = failure { source.stations() }
        assertEquals(Kind.SERVER to 503, server503.kind to server503.statusCode)
    }

    @Test
    fun malformedJsonWrongShapeOrAnotherDepthUnitIsMalformed() {
        reply("""{"stations":[""")
        // Truncated JSON.
        assertEquals(Kind.MALFORMED, failure { source.stations() }.kind)

        reply("""{"station":{"stationId":"1050-CO-SNTL"}}""")
        // The station has no name, so the reply has the wrong shape.
        assertEquals(Kind.MALFORMED, failure { source.latestReadings(station) }.kind)

        reply("""{"station":{"stationId":"1050-CO-SNTL","name":"B"},"snowDepth":{"value":81.3,"unit":"cm","date":"2025-01-14"}}""")
        // A depth given in cm is not converted. It is rejected as malformed.
        assertEquals(Kind.MALFORMED, failure { source.latestReadings(station) }.kind)
    }
}
