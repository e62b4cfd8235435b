package com.selvilix.snotex.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The snow service and the NWS API for the detail-screen tests, on one MockWebServer. Two SNOTEL stations near
 * Berthoud Pass; every reading is derived from the request time: depth rises 0.1 in an hour and 1 in a day.
 */
internal class DetailWeatherServer {
    class Site(val id: String, val name: String, val lat: Double, val lon: Double, val depthMm: Double)

    val berthoud = Site("1050-CO-SNTL", "Berthoud Test", 39.80, -105.78, 800.1) // 31.5 in
    val jones = Site("1051-CO-SNTL", "Jones Pass Test", 39.76, -105.90, 508.0) // 20.0 in
    private val sites = listOf(berthoud, jones)
    val zone: ZoneId = ZoneId.of("America/Denver")

    @Volatile var hourlyRouteAvailable = true
    @Volatile var nwsHourlyDown = false
    @Volatile var sevenDayNotCovered = false
    @Volatile var forecastTempF = 28

    private val server = MockWebServer()
    private val stamp = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx")

    /** The newest reading of every station: the start of the current hour, less one hour. */
    fun depthAt(): ZonedDateTime = ZonedDateTime.ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS), zone).minusHours(1)

    /** SWE and temperature are a day older than the depth. */
    fun supplementalAt(): ZonedDateTime = depthAt().minusDays(1)

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = reply(request)
        }
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty("snotex.snowApiUrl", base)
        System.setProperty("snotex.nwsApiUrl", base)
    }

    fun shutdown() = server.shutdown()

    private fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private fun reply(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val parts = path.trim('/').split('/')
        return when {
            path == "/v1/snotel/stations" -> json("""{"stations":[${sites.joinToString(",") { stationJson(it) }}]}""")
            path.startsWith("/v1/snotel/stations/") -> {
                val site = sites.firstOrNull { it.id == parts[3] }
                    ?: return json("""{"error":"station_not_found"}""", 404)
                when (parts.drop(4).joinToString("/")) {
                    "latest" -> json(latest(site))
                    "observations" -> json(daily(site, LocalDate.parse(url.queryParameter("start")), LocalDate.parse(url.queryParameter("end"))))
                    "observations/hourly" -> if (hourlyRouteAvailable) json(hourly(site)) else json("""{"error":"not_found"}""", 404)
                    else -> json("{}", 404)
                }
            }
            path.startsWith("/points/") -> json(
                """{"properties":{"forecastHourly":"${server.url("/gridpoints/BOU/1,1/forecast/hourly")}",""" +
                    """"forecast":"${server.url("/gridpoints/BOU/1,1/forecast")}","timeZone":"America/Denver"}}""",
            )
            path.endsWith("/forecast/hourly") -> if (nwsHourlyDown) json("{}", 500) else json(hourlyForecast())
            path.endsWith("/forecast") -> if (sevenDayNotCovered) {
                json("""{"type":"https://api.weather.gov/problems/InvalidPoint","title":"Invalid Point","status":404}""", 404)
            } else {
                json(sevenDay())
            }
            else -> json("{}", 404)
        }
    }

    private fun stationJson(s: Site) =
        """{"stationId":"${s.id}","name":"${s.name}","stateCode":"CO","elevationMeters":3048.0,""" +
            """"latitude":${s.lat},"longitude":${s.lon},"network":"SNTL","timezone":"America/Denver"}"""

    private fun reading(value: Double, unit: String, at: ZonedDateTime) =
        """{"value":$value,"unit":"$unit","date":"${at.toLocalDate()}","observedAt":"${stamp.format(at)}","source":"hourly"}"""

    private fun latest(s: Site) =
        """{"station":${stationJson(s)},"snowDepth":${reading(s.depthMm, "mm", depthAt())},""" +
            """"swe":${reading(254.0, "mm", supplementalAt())},"temperature":${reading(-5.0, "degC", supplementalAt())}}"""

    private fun daily(s: Site, start: LocalDate, end: LocalDate): String {
        val rows = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
            .map { day -> """{"date":"$day","value":${s.depthMm - ChronoUnit.DAYS.between(day, end) * 25.4},"unit":"mm"}""" }
        return """{"stationId":"${s.id}","unit":"mm","observations":[${rows.joinToString(",")}]}"""
    }

    private fun hourly(s: Site): String {
        val rows = (0 until 72).map { back ->
            """{"observedAt":"${stamp.format(depthAt().minusHours(back.toLong()))}","value":${s.depthMm - back * 2.54},"unit":"mm"}"""
        }
        return """{"stationId":"${s.id}","element":"SNWD","unit":"mm","observations":[${rows.joinToString(",")}]}"""
    }

    private fun hourlyForecast(): String {
        val first = depthAt()
        val periods = (0 until 48).map { i ->
            val start = first.plusHours(i.toLong())
            """{"startTime":"${stamp.format(start)}","endTime":"${stamp.format(start.plusHours(1))}",""" +
                """"temperature":$forecastTempF,"temperatureUnit":"F","windSpeed":"10 mph","windDirection":"NW",""" +
                """"shortForecast":"Snow Showers","probabilityOfPrecipitation":{"value":60},"relativeHumidity":{"value":85},"isDaytime":true}"""
        }
        return """{"properties":{"updated":"${stamp.format(first)}","periods":[${periods.joinToString(",")}]}}"""
    }

    private fun sevenDay(): String {
        val now = ZonedDateTime.now(zone)
        val first = now.toLocalDate().atStartOfDay(zone).plusHours(if (now.hour < 6) -6 else if (now.hour < 18) 6 else 18)
        val periods = (0 until 14).map { i ->
            val start = first.plusHours(12L * i)
            """{"name":"Period $i","startTime":"${stamp.format(start)}","endTime":"${stamp.format(start.plusHours(12))}",""" +
                """"temperature":${40 + i},"temperatureUnit":"F","windSpeed":"15 mph","windDirection":"W","shortForecast":"Snow",""" +
                """"detailedForecast":"Snow likely in period $i.","probabilityOfPrecipitation":{"value":70},"isDaytime":${start.hour == 6}}"""
        }
        return """{"properties":{"updateTime":"${stamp.format(depthAt())}","periods":[${periods.joinToString(",")}]}}"""
    }
}
