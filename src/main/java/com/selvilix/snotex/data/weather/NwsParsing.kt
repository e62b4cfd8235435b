package com.selvilix.snotex.data.weather

import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsForecastSelection
import com.selvilix.snotex.domain.NwsHourlyPeriod
import com.selvilix.snotex.domain.NwsSevenDayDocument
import com.selvilix.snotex.domain.NwsSevenDayPeriod
import com.selvilix.snotex.domain.RefreshFailure
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Tolerant parsing of the `api.weather.gov` replies.
 *
 * Unknown keys are ignored, and a field of the wrong type reads as absent.
 */
internal object NwsParsing {

    private val json = Json { ignoreUnknownKeys = true }

    /** The accepted range of a temperature; beyond it a value is not a credible reading. */
    private const val PLAUSIBLE_TEMPERATURE = 200.0

    /** Reading a `/points/{point}` reply down to the hourly-forecast link. */
    fun point(body: String): NwsPoint {
        val properties = root(body)["properties"] as? JsonObject
            ?: throw malformed("The point has no properties")

        val hourly = text(properties, "forecastHourly")
            ?: throw malformed("The point names no hourly forecast")

        return NwsPoint(
            forecastHourlyUrl = hourly,
            timeZoneId = text(properties, "timeZone"),
            forecastUrl = text(properties, "forecast"),
        )
    }

    /**
     * Read a 7-day reply.
     *
     * At most sixteen periods with distinct starts are kept, ordered by start.
     * The UTC offset of the first period is carried with the document.
     */
    fun sevenDay(
        body: String,
        fetchedAt: Instant,
        timeZoneId: String?,
    ): NwsSevenDayDocument {
        val properties = root(body)["properties"] as? JsonObject
            ?: throw malformed("The forecast has no properties")
        val raw = properties["periods"] as? JsonArray
            ?: throw malformed("The forecast has no periods")

        // Sorting comes before deduplication so that, with a stable sort, the period listed first
        // in the reply wins among equal starts; the cap of sixteen applies only after duplicates
        // are gone.
        val parsed = raw
            .filterIsInstance<JsonObject>()
            .mapNotNull(::sevenDayPeriod)
            .sortedBy { it.first.start }
            .distinctBy { it.first.start }
            .take(NwsSevenDayDocument.MAX_PERIODS)
        // After sorting this is the earliest start, so its offset is the one carried as the
        // initial offset.
        val first = parsed.firstOrNull()
            ?: throw malformed("The forecast has no usable period")

        // The 7-day reply prefers `updateTime` over `updated`, the reverse of the hourly order;
        // the first key that holds a parseable timestamp wins.
        val generatedAt = listOf("updateTime", "updated")
            .firstNotNullOfOrNull { text(properties, it)?.let(::instant) }
        return NwsSevenDayDocument(
            periods = parsed.map { it.first },
            fetchedAt = fetchedAt,
            updatedAt = generatedAt,
            timeZoneId = timeZoneId,
            firstOffsetSeconds = first.second,
        )
    }

    /** A 7-day period paired with the UTC offset of its start, in seconds. */
    private fun sevenDayPeriod(obj: JsonObject): Pair<NwsSevenDayPeriod, Int>? {
        val startRaw = text(obj, "startTime") ?: return null
        val zonedStart = offsetDateTime(startRaw) ?: return null
        val start = zonedStart.toInstant()
        // Unlike an hourly period, a 7-day period with a missing or non-advancing end is dropped
        // rather than given a default length.
        val end = text(obj, "endTime")?.let(::instant)
            ?.takeIf { it.isAfter(start) } ?: return null
        val unit = text(obj, "temperatureUnit")?.uppercase()
            ?.takeIf { it == "F" || it == "C" }
        return NwsSevenDayPeriod(
            name = text(obj, "name"),
            start = start,
            end = end,
            isDaytime = (obj["isDaytime"] as? JsonPrimitive)?.booleanOrNull,
            temperature = unit?.let { wholeNumber(obj["temperature"]) },
            temperatureUnit = unit?.takeIf { wholeNumber(obj["temperature"]) != null },
            shortForecast = text(obj, "shortForecast"),
            detailedForecast = text(obj, "detailedForecast"),
            windSpeed = text(obj, "windSpeed"),
            windDirection = text(obj, "windDirection"),
            precipitationChancePercent = percent(obj["probabilityOfPrecipitation"]),
        ) to zonedStart.offset.totalSeconds
    }

    /**
     * Read a `/forecast/hourly` reply.
     *
     * The usable periods are kept in the reply's order.
     */
    fun hourly(
        body: String,
        fetchedAt: Instant,
        timeZoneId: String?,
    ): NwsForecastDocument {
        val properties = root(body)["properties"] as? JsonObject
            ?: throw malformed("The forecast has no properties")

        val raw = properties["periods"] as? JsonArray
            ?: throw malformed("The forecast has no periods")
        val parsed = raw
            .filterIsInstance<JsonObject>()
            .mapNotNull(::period)
        // A reply whose periods all fail to parse is treated as unreadable, the same as one with
        // no periods.
        if (parsed.isEmpty()) throw malformed("The forecast has no usable period")

        val generatedAt = listOf("updated", "updateTime", "generatedAt")
            .firstNotNullOfOrNull { text(properties, it)?.let(::instant) }

        return NwsForecastDocument(
            periods = parsed,
            fetchedAt = fetchedAt,
            issuedAt = generatedAt,
            timeZoneId = timeZoneId,
        )
    }

    /** Whether an error body is the documented refusal of an unserved point. */
    fun isInvalidPointProblem(body: String): Boolean {
        val type = try {
            (json.parseToJsonElement(body) as? JsonObject)?.let { text(it, "type") }
        } catch (error: IllegalArgumentException) {
            null
        }
        // Only the suffix is matched, so any host or prefix ahead of `/problems/InvalidPoint` is
        // accepted.
        return type != null && type.endsWith("/problems/InvalidPoint")
    }

    private fun period(obj: JsonObject): NwsHourlyPeriod? {
        val startRaw = text(obj, "startTime") ?: return null
        val start = instant(startRaw) ?: return null
        // The offset is read from the same string as the start, so a period always carries the
        // offset written in its own timestamp.
        val offset = offsetDateTime(startRaw)?.offset?.totalSeconds ?: return null
        // A missing or non-advancing end falls back to one hour after the start.
        val end = text(obj, "endTime")?.let(::instant)
            ?.takeIf { it.isAfter(start) } ?: start.plus(NwsForecastSelection.HOUR)
        val unit = text(obj, "temperatureUnit")?.uppercase()
            ?.takeIf { it == "F" || it == "C" }
        // A temperature in no known unit is withheld.
        val temperature = unit?.let { wholeNumber(obj["temperature"]) }
        return NwsHourlyPeriod(
            start = start,
            end = end,
            temperature = temperature,
            temperatureUnit = if (temperature != null) unit else null,
            windSpeed = text(obj, "windSpeed"),
            windDirection = text(obj, "windDirection"),
            shortForecast = text(obj, "shortForecast"),
            precipitationChancePercent = percent(obj["probabilityOfPrecipitation"]),
            humidityPercent = percent(obj["relativeHumidity"]),
            isDaytime = (obj["isDaytime"] as? JsonPrimitive)?.booleanOrNull,
            startOffsetSeconds = offset,
        )
    }

    private fun root(body: String): JsonObject = try {
        json.parseToJsonElement(body) as? JsonObject
            ?: throw malformed("The reply is not a JSON object")
    } catch (error: IllegalArgumentException) {
        // The parser's error is kept as the cause.
        throw NwsException(
            RefreshFailure.Unreadable,
            "The reply is not JSON (${error::class.simpleName})",
            error,
        )
    }

    /** A non-empty string, trimmed; anything else is the field's absence. */
    private fun text(obj: JsonObject, key: String): String? {
        val value = obj[key] as? JsonPrimitive ?: return null
        // A number or boolean is rejected here even though it is a primitive; only JSON strings
        // count as text.
        if (value is JsonNull || !value.isString) return null
        return value.content.trim().takeIf { it.isNotEmpty() }
    }

    private fun offsetDateTime(raw: String): OffsetDateTime? = try {
        OffsetDateTime.parse(raw)
    } catch (error: DateTimeParseException) {
        null
    }

    private fun instant(raw: String): Instant? = offsetDateTime(raw)?.toInstant()

    /**
     * A whole temperature; a fractional one is rounded half away from zero,
     * a number beyond [PLAUSIBLE_TEMPERATURE] is dropped.
     */
    private fun wholeNumber(element: JsonElement?): Int? {
        val primitive = element as? JsonPrimitive ?: return null
        if (primitive is JsonNull) return null
        // A temperature given as a numeric string such as " 41.5 " is accepted here, although
        // `percent` rejects strings.
        val numeric = if (primitive.isString) primitive.content.trim().toDoubleOrNull()
        else primitive.doubleOrNull
        val value = numeric ?: return null
        // The bound is inclusive: 200.0 is kept, 200.5 is dropped, and NaN or infinity is always
        // dropped.
        if (!value.isFinite() || abs(value) > PLAUSIBLE_TEMPERATURE) return null
        return roundHalfAwayFromZero(value)
    }

    /**
     * A percentage read from a quantity's numeric `value` within 0‒100;
     * anything else is the field's absence.
     */
    private fun percent(element: JsonElement?): Int? {
        val obj = element as? JsonObject ?: return null
        val value = obj["value"] as? JsonPrimitive ?: return null
        if (value is JsonNull || value.isString) return null
        val number = value.doubleOrNull ?: return null
        // Both ends are inclusive, and rounding happens after the check, so 99.6 becomes 100 while
        // 100.4 is dropped.
        if (!number.isFinite() || number < 0.0 || number > 100.0) return null
        return roundHalfAwayFromZero(number)
    }

    /**
     * For example, 2.5 gives 3 and -2.5 gives -3, where Math.round would give -2; -0.4 gives 0,
     * and 0.0 stays 0 because its sign is zero.
     */
    private fun roundHalfAwayFromZero(value: Double): Int {
        val magnitude = floor(abs(value) + 0.5)
        return (magnitude * sign(value)).toInt()
    }

    private fun malformed(message: String) =
        NwsException(RefreshFailure.Unreadable, message)
}
