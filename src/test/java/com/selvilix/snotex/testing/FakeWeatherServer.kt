/*
 * Serves made-up SNOTEL and NWS JSON from one MockWebServer whose Routes dispatcher answers by
 * path. Each request first records its path, then any matching failure prefix answers. Otherwise
 * the path segments pick the station list, a station's latest, daily or hourly readings, or an NWS
 * points, hourly or seven-day document. Bodies are built on each call from the clock's current
 * hour in America/Denver. Sites and failures are concurrent collections, so tests can change them
 * while the server runs.
 */
package com.selvilix.snotex.testing

import java.io.Closeable
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * A local snow-data service and NWS api (DATA.md §1) in one MockWebServer: point both clients at [url].
 * Readings come from [sites] and are dated from [clock] when each request arrives, so they stay fresh
 * under a moving test clock. [fail] makes a path prefix answer an error; [requestCount] counts requests.
 * Works as a JUnit rule (shut down after the test) or closed by hand.
 */
class FakeWeatherServer(private val clock: Clock) : ExternalResource(), Closeable {
    /** One station, all in America/Denver; a null [depthMm] reports no depth (history: station_not_found). */
    data class Site(val id: String, val name: String, val latitude: Double, val longitude: Double, val elevationMeters: Double, val depthMm: Double?)

    /**
     * Depths are in millimetres: 812.8 and 1016.0 mm are 32 and 40 inches. Ids use dashes, and the
     * second part becomes the stateCode.
     */
    val sites = CopyOnWriteArrayList(
        listOf(
            Site("1050-CO-SNTL", "Berthoud Summit", 39.80, -105.78, 3444.0, 812.8),
            Site("663-CO-SNTL", "Joe Wright", 40.53, -105.89, 3085.0, 1016.0),
            Site("1000-CO-SNTL", "Dry Gulch", 39.60, -105.90, 2900.0, null),
        ),
    )

    /** Path prefix (query excluded) → status and body; the longest matching prefix answers instead of the route. */
    val failures: MutableMap<String, Pair<Int, String>> = ConcurrentHashMap()
    /**
     * Holds the encoded path of every request, query excluded, in arrival order; failed and
     * unmatched requests count too.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * The server starts at construction, so url is usable as soon as the object exists.
     */
    private val server = MockWebServer().apply { dispatcher = Routes(); start() }

    /** The base URL for both clients, without a trailing slash. */
    val url: String = server.url("/").toString().removeSuffix("/")

    /**
     * Replaces any earlier failure for the same prefix; the default body is station_not_found for
     * 404 and upstream_failed for any other status.
     */
    fun fail(pathPrefix: String, status: Int, body: String = errorBody(if (status == 404) "station_not_found" else "upstream_failed")) {
        failures[pathPrefix] = status to body
    }

    /** Requests received whose path starts with [pathPrefix]. */
    fun requestCount(pathPrefix: String = "/"): Int = paths.count { it.startsWith(pathPrefix) }

    override fun after() = close()

    override fun close() = server.shutdown()

    private inner class Routes : Dispatcher() {
        // Route order matters. The exact station list comes first, then anything outside
        // /v1/snotel/stations goes to the NWS routes. Next, an unknown station id gets 404, latest
        // is served even for a site without depth, and only then does a null depth turn the
        // reading routes into 404.
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            paths += url.encodedPath
            // If failures exist for both /v1/ and /v1/snotel/, a request under /v1/snotel/ gets
            // the longer one.
            failures.entries.filter { url.encodedPath.startsWith(it.key) }.maxByOrNull { it.key.length }
                ?.let { return reply(it.value.first, it.value.second) }
            val s = url.pathSegments
            // Segment 3 is the station id in /v1/snotel/stations/{id}/…; shorter paths give null.
            val site = s.getOrNull(3)?.let { id -> sites.firstOrNull { it.id == id } }
            // Times come from the clock when the request arrives, so a moving test clock keeps
            // readings current.
            val now = clock.instant().atZone(ZONE)
            val hour = now.truncatedTo(ChronoUnit.HOURS)
            val body = when {
                s == listOf("v1", "snotel", "stations") -> """{"stations":[${sites.joinToString(",") { station(it) }}]}"""
                s.take(3) != listOf("v1", "snotel", "stations") -> nws(s, hour)
                site == null -> return reply(404, errorBody("station_not_found"))
                s.drop(4) == listOf("latest") -> {
                    // snowDepth is left out when the site has no depth. SWE is a quarter of the
                    // depth, so 812.8 mm gives 203.2, and it is 0 when there is no depth.
                    val depth = site.depthMm?.let { ""","snowDepth":${reading(it, "mm", "hourly")}""" }.orEmpty()
                    """{"station":${station(site)}$depth,"swe":${reading((site.depthMm ?: 0.0) / 4, "mm", "daily")},""" +
                        """"temperature":${reading(-6.5, "degC", "hourly")}}"""
                }
                site.depthMm == null -> return reply(404, errorBody("station_not_found"))
                s.drop(4) == listOf("observations") -> {
                    // Daily values run from start to end inclusive and fall 5 mm per day back from
                    // end: for 812.8 mm over three days they are 802.8, 807.8 and 812.8.
                    val end = LocalDate.parse(url.queryParameter("end"))
                    val days = generateSequence(LocalDate.parse(url.queryParameter("start"))) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
                    series(site, days.joinToString(",") { """{"date":"$it","value":${site.depthMm - 5.0 * (end.toEpochDay() - it.toEpochDay())}}""" })
                }
                s.drop(4) == listOf("observations", "hourly") -> {
                    // hours defaults to 72 and is clamped to 1..744. Readings run oldest first,
                    // each 0.2 mm lower per hour back, and end at the current hour with the full
                    // depth.
                    val hours = (url.queryParameter("hours")?.toInt() ?: 72).coerceIn(1, 744)
                    series(site, (hours - 1 downTo 0).joinToString(",") { """{"observedAt":"${hour.minusHours(it.toLong()).format(ISO_OFFSET_DATE_TIME)}","value":${site.depthMm - 0.2 * it}}""" })
                }
                else -> null
            } ?: return reply(404, errorBody("route_not_found"))
            return reply(200, body)
        }

        // points/{x} points both forecast URLs at gridpoints/BOU/{x} on this server. Other
        // gridpoints paths must end in hourly or forecast, and anything else yields null, which
        // becomes a route_not_found 404.
        private fun nws(s: List<String>, hour: ZonedDateTime): String? {
            fun time(hours: Long) = "\"${hour.plusHours(hours).format(ISO_OFFSET_DATE_TIME)}\""
            return when {
                s.size == 2 && s[0] == "points" -> {
                    val grid = "$url/gridpoints/BOU/${s[1]}/forecast"
                    """{"properties":{"forecastHourly":"$grid/hourly","forecast":"$grid","timeZone":"${ZONE.id}"}}"""
                }
                s.firstOrNull() != "gridpoints" -> null
                // Builds 48 one-hour periods from the current hour. The temperature cycles from 20
                // to 25 °F, and isDaytime is true for local hours 6 to 17.
                s.last() == "hourly" -> document(hour, (0L until 48L).map {
                    """{"startTime":${time(it)},"endTime":${time(it + 1)},"temperature":${20 + it % 6},"temperatureUnit":"F",""" +
                        """"windSpeed":"10 mph","windDirection":"NW","shortForecast":"Snow Showers","probabilityOfPrecipitation":{"value":60},""" +
                        """"relativeHumidity":{"value":80},"isDaytime":${hour.plusHours(it).hour in 6..17}}"""
                })
                // Builds 14 twelve-hour periods from the current hour that alternate day and
                // night, starting with day whatever the hour: 30 °F by day and 12 °F by night.
                s.last() == "forecast" -> document(hour, (0L until 14L).map {
                    """{"name":"Period ${it + 1}","startTime":${time(12 * it)},"endTime":${time(12 * it + 12)},"isDaytime":${it % 2 == 0L},""" +
                        """"temperature":${if (it % 2 == 0L) 30 else 12},"temperatureUnit":"F","shortForecast":"Snow likely","detailedForecast":"Snow, mainly after noon."}"""
                })
                else -> null
            }
        }

        // The document is marked as updated at the current hour.
        private fun document(hour: ZonedDateTime, periods: List<String>) =
            """{"properties":{"updated":"${hour.format(ISO_OFFSET_DATE_TIME)}","periods":[${periods.joinToString(",")}]}}"""

        private fun station(site: Site) =
            """{"stationId":"${site.id}","name":"${site.name}","stateCode":"${site.id.split("-")[1]}","elevationMeters":${site.elevationMeters},""" +
                """"latitude":${site.latitude},"longitude":${site.longitude},"network":"SNTL","timezone":"${ZONE.id}"}"""

        // Reads the clock again: the date is the local date, and observedAt is the top of the
        // current hour.
        private fun reading(value: Double, unit: String, source: String): String {
            val now = clock.instant().atZone(ZONE)
            val at = now.truncatedTo(ChronoUnit.HOURS).format(ISO_OFFSET_DATE_TIME)
            return """{"value":$value,"unit":"$unit","date":"${now.toLocalDate()}","observedAt":"$at","source":"$source"}"""
        }

        private fun series(site: Site, rows: String) = """{"stationId":"${site.id}","unit":"mm","observations":[$rows]}"""

        // Every reply, errors included, is labelled as JSON.
        private fun reply(status: Int, body: String) =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)
    }

    companion object {
        /**
         * Every site, reading and NWS time uses this zone.
         */
        val ZONE: ZoneId = ZoneId.of("America/Denver")

        /** The NWS answer for a point it has no forecast for; use with `fail("/points/", 404, INVALID_POINT)`. */
        const val INVALID_POINT = """{"type":"https://api.weather.gov/problems/InvalidPoint","title":"Invalid Point","status":404}"""

        fun errorBody(code: String) = """{"error":"$code"}"""
    }
}
