/*
 * Turns resort, nearby-SNOTEL and NWS forecast state that has already been fetched into display
 * models: a short list of text lines for a dashboard row, and a detail model with stats, report
 * links, snow, forecast and nearby-station blocks. row and detail are the entry points. Each hands
 * off to private builders that choose exactly one message or set of rows for each state of
 * NearbyStatus, NearbyLookup, DepthStatus and the forecast entry. Forecast output depends on
 * currentForecast picking the period that covers the given instant, and times use the forecast
 * point's zone when known, otherwise the device zone. Nothing is kept between calls; the Clock and
 * Locale passed in drive every time and number format.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.ForecastEntry
import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.data.weather.OkHttpNwsClient
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.DepthStatus
import com.selvilix.snotex.domain.depthStatus
import com.selvilix.snotex.domain.FreshnessTone
import com.selvilix.snotex.domain.zoneIdOrNull
import com.selvilix.snotex.domain.NwsCurrentForecast
import com.selvilix.snotex.domain.NwsForecastSelection
import com.selvilix.snotex.domain.ObservationFreshness
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.ResortInfo
import com.selvilix.snotex.domain.SnowDepthFormat
import com.selvilix.snotex.domain.SnowDepthTrendRule
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.depthObservations
import com.selvilix.snotex.domain.TrendDeltaCalculator

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor

/** Presents resort dashboard fragments and details from already-fetched state. */
object ResortPresenter {
    /**
     * Lines come in a fixed order: forecast, then snow, then location. Any part may add nothing,
     * so a resort with no coordinates, no reading and no location text gets an empty list.
     */
    fun row(
        resort: Resort,
        nearby: NearbyStatus,
        primary: NearbyReading?,
        forecast: ForecastEntry?,
        clock: Clock,
        locale: Locale = Locale.getDefault(),
        deviceOffline: Boolean = false,
    ): ResortRowModel {
        val lines = buildList {
            forecastLine(resort, forecast, clock.instant(), deviceOffline)?.let(::add)
            addAll(snowLines(nearby, primary, clock, locale))
            ResortInfo.locationText(resort).takeIf(String::isNotEmpty)?.let { add(ResortLine(it)) }
        }
        return ResortRowModel(resort.id, resort.name, lines)
    }

    /**
     * Returns null, not a placeholder, when the resort has no coordinates or no entry yet. With a
     * retained document that has no current period and no recorded failure, the row also shows no
     * forecast line.
     */
    private fun forecastLine(
        resort: Resort,
        entry: ForecastEntry?,
        now: Instant,
        deviceOffline: Boolean,
    ): ResortLine? {
        if (resort.coordinates == null || entry == null) return null
        val current = currentForecast(entry, now)
        if (current == null) {
            val failure = entry.lastFailure ?: return null
            return ResortLine("NWS forecast unavailable · ${MissingDataText.cardFailure(failure)}", FreshnessTone.WARNING)
        }
        // Temperature wins over the short forecast; if both are missing there is no line. For
        // example, temperature 28 with unit "F" gives "NWS forecast: 28°F".
        val forecast = current.period.temperature?.let {
            temperatureText(it, current.period.temperatureUnit)
        } ?: current.period.shortForecast ?: return null
        // Staleness is checked before offline, so a stale copy shown while offline reads "couldn't
        // update", not "saved (offline)".
        return when {
            current.isStale -> ResortLine("NWS forecast: $forecast · couldn't update", FreshnessTone.WARNING)
            deviceOffline -> ResortLine("NWS forecast: $forecast · saved (offline)", FreshnessTone.WARNING)
            else -> ResortLine("NWS forecast: $forecast")
        }
    }

    /**
     * Only a Known nearby status can produce snow lines, and a catalog failure replaces every
     * station line with one warning.
     */
    private fun snowLines(
        nearby: NearbyStatus,
        primary: NearbyReading?,
        clock: Clock,
        locale: Locale,
    ): List<ResortLine> {
        val known = nearby as? NearbyStatus.Known ?: return emptyList()
        val lookup = known.lookup
        if (lookup is NearbyLookup.CatalogUnavailable) {
            return listOf(
                ResortLine(
                    "Nearby SNOTEL unavailable · ${MissingDataText.cardFailure(lookup.failure)}",
                    FreshnessTone.WARNING,
                ),
            )
        }
        // Without a primary reading, or before its entry loads, the row shows nothing about snow
        // rather than a loading line.
        val reading = primary ?: return emptyList()
        val entry = reading.entry ?: return emptyList()
        // distanceText may return null, and listOfNotNull then drops it, so the station part is
        // the name alone.
        val station = listOfNotNull("Nearby SNOTEL: ${reading.nearby.station.name}", distanceText(reading.nearby.miles))
        val values = buildList {
            entry.latest?.let { add("${SnowDepthFormat.tenthsInches(it.depthInches)} in deep") }
            entry.supplemental?.sweInches?.let { add("${SnowDepthFormat.tenthsInches(it.value)} in SWE") }
        }
        // With any value present, one joined line is produced, e.g. "Nearby SNOTEL: <name> · 3 mi
        // · <depth> in deep", plus a freshness line when StationPresenter gives one.
        if (values.isNotEmpty()) {
            val freshness = StationPresenter.freshnessLine(entry, clock, locale)
            return listOfNotNull(
                ResortLine((station + values).joinToString(" · ")),
                freshness?.let { ResortLine(it.text, it.tone) },
            )
        }
        // Reached only when neither depth nor SWE is present. Reported and NotLoaded yield no
        // lines here, so the card shows nothing instead of a blank station line.
        return when (val status = entry.depthStatus()) {
            DepthStatus.NotReported -> listOf(ResortLine((station + "No snow depth reported").joinToString(" · ")))
            is DepthStatus.Unavailable -> listOf(
                ResortLine((station + MissingDataText.cardFailure(status.failure)).joinToString(" · "), FreshnessTone.WARNING),
            )
            is DepthStatus.Reported, DepthStatus.NotLoaded -> emptyList()
        }
    }

    /**
     * The first reading is treated as the primary station for the snow block, while the nearby
     * block lists every reading. An empty list therefore gives a snow block with no primary.
     */
    fun detail(
        resort: Resort,
        nearby: NearbyStatus,
        readings: List<NearbyReading>,
        forecast: ForecastEntry?,
        clock: Clock,
        deviceZone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
        deviceOffline: Boolean = false,
    ): ResortDetailModel {
        val coordinates = resort.coordinates
        // Coordinates are formatted with Locale.ROOT and five decimals, so the separator is always
        // a dot, e.g. 39.6403, -105.8719 becomes "39.64030, -105.87190".
        return ResortDetailModel(
            resortId = resort.id,
            name = resort.name,
            location = ResortInfo.locationText(resort).takeIf(String::isNotEmpty),
            stats = stats(resort, locale),
            report = report(resort),
            snow = snowBlock(nearby, readings.firstOrNull(), clock, locale),
            forecast = forecastBlock(coordinates, forecast, clock.instant(), deviceZone, locale, deviceOffline),
            provenance = "Weather is from the National Weather Service. Snow figures are from a nearby SNOTEL station that reports snow depth — not the resort's own measurement.",
            nearby = nearbyBlock(nearby, readings),
            coordinates = coordinates?.let { "%.5f, %.5f".format(Locale.ROOT, it.latitude, it.longitude) },
        )
    }

    /** Elevation rows for the resort's base, summit and vertical drop. */
    fun stats(
        resort: Resort,
        locale: Locale = Locale.getDefault(),
    ): List<DetailRow> = listOfNotNull(
        resort.baseElevationFeet?.let {
            // Each stat row appears only when its value exists. The vertical drop is converted to
            // Double so all three rows share elevationText.
            DetailRow("Base Elevation", StationPresenter.elevationText(it, locale))
        },
        resort.summitElevationFeet?.let {
            DetailRow("Summit Elevation", StationPresenter.elevationText(it, locale))
        },
        ResortInfo.verticalDropFeet(resort)?.let {
            DetailRow("Vertical Drop", StationPresenter.elevationText(it.toDouble(), locale))
        },
    )

    /** Official report and website links; the website is dropped when it duplicates the report. */
    fun report(resort: Resort): ResortReportModel {
        // The website is compared to the report link by exact string equality, so only an
        // identical URL is hidden. A phone entry needs both display text and a dialable number.
        val report = ResortInfo.officialReportLink(resort)
        val website = ResortInfo.websiteLink(resort)?.takeUnless { it == report }
        val phone = ResortInfo.phoneText(resort)?.let { display ->
            ResortInfo.dialableNumber(resort)?.let { ResortPhone(display, it) }
        }
        // The detail sentence depends only on whether an official report link exists; the headline
        // is fixed.
        val detail = if (report == null) {
            "Visit the resort's website for current conditions."
        } else {
            "The resort publishes its current conditions. Open its official report for the latest."
        }
        return ResortReportModel(
            headline = "SnoTeX doesn't show resort-reported snow figures.",
            detail = detail,
            report = report?.let { ResortLink("Open Official Report", displayText(it), it) },
            website = website?.let { ResortLink("Website", displayText(it), it) },
            phone = phone,
        )
    }

    /**
     * Checks states in order: no coordinates, loading, catalog failure, no primary reading, entry
     * not loaded, then full rows. Only the catalog failure and an incomplete lookup are flagged as
     * warnings.
     */
    private fun snowBlock(
        nearby: NearbyStatus,
        primary: NearbyReading?,
        clock: Clock,
        locale: Locale,
    ): SnowBlock {
        val lookup = when (nearby) {
            NearbyStatus.NoCoordinates -> return SnowBlock(
                emptyList(),
                null,
                NO_COORDINATES_MESSAGE,
                false,
            )
            NearbyStatus.Loading -> return SnowBlock(emptyList(), null, "Finding the nearest SNOTEL stations…", false)
            is NearbyStatus.Known -> nearby.lookup
        }
        // This when only returns early. Found falls through, which lets the cast below hold, since
        // every other lookup has already returned.
        when (lookup) {
            is NearbyLookup.CatalogUnavailable -> return SnowBlock(
                emptyList(),
                null,
                ResortText.catalogUnavailable(lookup.failure),
                true,
            )
            is NearbyLookup.Found -> Unit
        }
        // With a Found lookup but no primary station, the message and warning flag both follow
        // lookup.incomplete.
        val reading = primary ?: return SnowBlock(
            emptyList(),
            null,
            if ((lookup as NearbyLookup.Found).incomplete) {
                "SnoTeX couldn't check the nearby SNOTEL stations right now. Pull down to try again."
            } else {
                "No nearby SNOTEL station reports snow depth."
            },
            lookup.incomplete,
        )
        val source = DetailRow(
            label = "Snow station",
            value = listOfNotNull(reading.nearby.station.name, distanceText(reading.nearby.miles)).joinToString(" · "),
        )
        // The station row is shown even before the entry loads, paired with a "Loading…" depth
        // row.
        val entry = reading.entry ?: return SnowBlock(listOf(source, DetailRow("Snow depth", "Loading…")), null, null, false)
        // "Today" is taken in the station's zone when it has one, otherwise the clock's zone; it
        // feeds the staleness check for the trend.
        val today = stationToday(entry, clock)
        val now = clock.instant()
        val depth = when (val status = entry.depthStatus()) {
            is DepthStatus.Reported ->
                DetailRow("Snow depth", "${SnowDepthFormat.tenthsInches(status.depth.depthInches)} in")
            DepthStatus.NotReported -> DetailRow("Snow depth", NO_VALUE, NO_SNOW_DEPTH_MESSAGE)
            is DepthStatus.Unavailable ->
                DetailRow("Snow depth", NO_VALUE, MissingDataText.cardFailure(status.failure), true)
            // NotLoaded reads "Loading…" only while the reading is loading; otherwise the depth
            // row shows the dash.
            DepthStatus.NotLoaded -> DetailRow("Snow depth", if (reading.isLoading) "Loading…" else NO_VALUE)
        }
        // The SWE row needs both supplemental data and a SWE sample. Its note comes from
        // ObservationNotes.asOf, using the latest depth reading and the station zone.
        val supplemental = entry.supplemental
        return SnowBlock(
            rows = listOfNotNull(
                source,
                depth,
                supplemental?.let { readings ->
                    readings.sweInches?.let { sample ->
                        DetailRow("SWE", "${SnowDepthFormat.tenthsInches(sample.value)} in", ObservationNotes.asOf(sample, entry.latest, entry.station.zoneIdOrNull(), locale, readings.sweUnavailable))
                    }
                },
                TrendDeltaCalculator.delta(entry.depthObservations())?.let { delta ->
                    val trend = SnowDepthTrendRule.presentedTrend(
                        delta.trend,
                        entry.latest?.depthInches,
                        delta.deltaInches,
                        ObservationFreshness.evaluate(entry.latest, now, today).isStale,
                    )
                    // A trend row appears only when TrendDeltaCalculator returns a delta.
                    // presentedTrend may replace the raw trend using the latest depth, the delta
                    // and staleness. If the result is UNKNOWN, the value is the signed delta
                    // alone, with no word after it.
                    val detail = "${SnowDepthFormat.signedTenths(delta.deltaInches)} in"
                    val words = trendWord(trend)
                    DetailRow(
                        "${delta.displayWindowTitle} change",
                        if (words == null) detail else "$detail · $words",
                    )
                },
            ),
            freshness = StationPresenter.freshnessLine(entry, clock, locale),
            message = null,
            isWarning = false,
        )
    }

    /**
     * With no current period, chooses loading, "doesn't cover the current hour", outdated or
     * failed, in that order. Otherwise builds rows, a period note and an optional saved-copy
     * notice.
     */
    private fun forecastBlock(
        point: Coordinates?,
        entry: ForecastEntry?,
        now: Instant,
        deviceZone: ZoneId,
        locale: Locale,
        deviceOffline: Boolean,
    ): ForecastBlock {
        // No coordinates means no NWS link can be built, so this block has no link.
        point ?: return ForecastBlock(emptyList(), null, null, null, NO_COORDINATES_MESSAGE, false, null)
        // The link is attached to every failure state and to the success state, but not to the
        // loading state.
        val page = ResortLink("Open NWS forecast", "weather.gov", nwsForecastPage(point))
        val current = entry?.let { currentForecast(it, now) }
        if (current == null) {
            val failure = entry?.lastFailure
            // Loading is shown only when no failure is recorded and either no document exists or a
            // fetch is in progress.
            if (failure == null && (entry?.document == null || entry.isLoading)) {
                return ForecastBlock(emptyList(), null, null, null, "Loading the NWS forecast…", false, null)
            }
            // No failure but no current period means the retained document doesn't reach the
            // current hour; this is shown as a warning with a prompt to refresh.
            return if (failure == null) {
                ForecastBlock(
                    emptyList(),
                    null,
                    null,
                    null,
                    "The NWS forecast SnoTeX has does not cover the current hour. Pull down to try again.",
                    true,
                    page,
                )
            } else {
                // With a failure, a retained document gets the outdated message, and no document
                // gets the failed message.
                if (entry?.document != null) {
                    ForecastBlock(
                        emptyList(),
                        null,
                        null,
                        null,
                        ResortText.forecastOutdated(failure),
                        true,
                        page,
                    )
                } else {
                    ForecastBlock(emptyList(), null, null, null, ResortText.forecastFailed(failure), true, page)
                }
            }
        }
        val period = current.period
        // Joins direction and speed with a space, e.g. "NW" and "10 mph" give "NW 10 mph". If both
        // are missing the empty string becomes null and the Wind row is dropped.
        val wind = listOfNotNull(period.windDirection, period.windSpeed).joinToString(" ").takeIf(String::isNotEmpty)
        val rows = listOfNotNull(
            period.shortForecast?.let { DetailRow("Forecast", it) },
            period.temperature?.let { DetailRow("Forecast temp", temperatureText(it, period.temperatureUnit)) },
            wind?.let { DetailRow("Wind", it) },
            period.humidityPercent?.let { DetailRow("Humidity", "$it%") },
            period.precipitationChancePercent?.let { DetailRow("Precip. chance", "$it%") },
        )
        // Hours are shown in the forecast point's zone when known. A zone suffix is added only
        // when that zone's offset differs from the device's, e.g. "3 PM–4 PM MST".
        val timeZone = current.zone ?: deviceZone
        val abbreviation = zoneAbbreviation(current.zone, deviceZone, period.start, locale)
        val suffix = abbreviation?.let { " $it" }.orEmpty()
        val window = "${hourText(period.start, timeZone, locale)}–${hourText(period.end, timeZone, locale)}$suffix"
        // A saved-copy notice is the only thing that sets isWarning on a successful forecast
        // block.
        val staleNotice = savedCopyNotice(current, now, deviceOffline)
        // The "no values" message appears only when every period field was missing, so the block
        // still has a note and link.
        return ForecastBlock(
            rows = rows,
            periodNote = "NWS forecast for $window. Not a measurement at the resort.",
            updatedText = current.issuedAt?.let { "Forecast updated ${updatedText(it, current.zone, deviceZone, locale)}" },
            staleNotice = staleNotice,
            message = "The NWS forecast gives no values for this hour.".takeIf { rows.isEmpty() },
            isWarning = staleNotice != null,
            link = page,
        )
    }

    /**
     * Uses the same messages as snowBlock. When readings exist but the lookup is incomplete, the
     * rows are still listed, with a warning message added.
     */
    private fun nearbyBlock(nearby: NearbyStatus, readings: List<NearbyReading>): NearbyBlock =
        when (nearby) {
            NearbyStatus.NoCoordinates -> NearbyBlock(emptyList(), NO_COORDINATES_MESSAGE, false)
            NearbyStatus.Loading -> NearbyBlock(emptyList(), "Finding the nearest SNOTEL stations…", false)
            is NearbyStatus.Known -> when (val lookup = nearby.lookup) {
                is NearbyLookup.CatalogUnavailable -> NearbyBlock(
                    emptyList(),
                    ResortText.catalogUnavailable(lookup.failure),
                    true,
                )
                is NearbyLookup.Found -> if (readings.isEmpty()) {
                    if (lookup.incomplete) {
                        NearbyBlock(
                            emptyList(),
                            "SnoTeX couldn't check the nearby SNOTEL stations right now. Pull down to try again.",
                            true,
                        )
                    } else {
                        NearbyBlock(emptyList(), "No nearby SNOTEL station reports snow depth.", false)
                    }
                } else {
                    NearbyBlock(
                        rows = readings.map(::nearbyRow),
                        message = "SnoTeX couldn't check the nearby SNOTEL stations right now. Pull down to try again."
                            .takeIf { lookup.incomplete },
                        isWarning = lookup.incomplete,
                    )
                }
            }
        }

    /**
     * Each depth state sets the shown value, an optional note and a warning flag. A null status
     * means the reading has no entry yet.
     */
    private fun nearbyRow(reading: NearbyReading): NearbyRow {
        val station = reading.nearby.station
        val status = reading.entry?.depthStatus()
        val depth: String
        val depthDetail: String?
        val failed: Boolean
        when (status) {
            is DepthStatus.Reported -> {
                depth = "${SnowDepthFormat.tenthsInches(status.depth.depthInches)} in"
                depthDetail = null
                failed = false
            }
            DepthStatus.NotReported -> {
                depth = NO_VALUE
                depthDetail = "No snow depth reported"
                failed = false
            }
            is DepthStatus.Unavailable -> {
                depth = NO_VALUE
                depthDetail = MissingDataText.cardFailure(status.failure)
                failed = true
            }
            // Missing entries and NotLoaded show "Loading…" while the reading is loading or has no
            // entry; a loaded entry without depth shows the dash.
            DepthStatus.NotLoaded, null -> {
                if (reading.isLoading || reading.entry == null) {
                    depth = "Loading…"
                    depthDetail = null
                    failed = false
                } else {
                    depth = NO_VALUE
                    depthDetail = null
                    failed = false
                }
            }
        }
        // Unlike distanceText, this keeps one decimal, e.g. 2.36 miles gives "2.4 mi", and uses
        // Locale.ROOT so the spoken label can strip " mi".
        val distance = "%.1f mi".format(Locale.ROOT, reading.nearby.miles)
        // A value ending in " in" is spoken as "snow depth <value> inches". Otherwise the note is
        // spoken, and failing that the raw value (dash or "Loading…").
        val accessibleDepth = when {
            depth.endsWith(" in") -> "snow depth ${depth.removeSuffix(" in")} inches"
            depthDetail != null -> depthDetail
            else -> depth
        }
        return NearbyRow(
            stationId = station.id,
            name = station.name,
            depth = depth,
            depthNote = depthDetail,
            noteIsWarning = failed,
            distance = distance,
            isSaved = reading.isSaved,
            spokenLabel = buildString {
                // Reads like "<name>, <id>, snow depth <value> inches, 2.4 miles away, on your
                // Dashboard"; the last part is added only for saved stations.
                append(station.name).append(", ").append(station.id)
                append(", ").append(accessibleDepth)
                append(", ").append(distance.removeSuffix(" mi")).append(" miles away")
                if (reading.isSaved) append(", on your Dashboard")
            },
        )
    }

    /** The NWS forecast period for the current hour, if a forecast document is retained. */
    fun currentForecast(entry: ForecastEntry, now: Instant): NwsCurrentForecast? =
        entry.document?.let { document ->
            NwsForecastSelection.current(document, now, entry.lastFailure != null)
        }

    // ── Formatting ────────────────────────────────────────────────────────────

    fun temperatureText(temperature: Int, unit: String?): String =
        if (unit == "F" || unit == "C") "$temperature°$unit" else NO_VALUE

    /**
     * Null for null, NaN, infinite or negative input. Under half a mile gives "<1 mi"; otherwise
     * it rounds half up to whole miles, so 0.5 gives "1 mi", 2.4 gives "2 mi" and 2.5 gives "3
     * mi".
     */
    fun distanceText(miles: Double?): String? = when {
        miles == null || !miles.isFinite() || miles < 0 -> null
        miles < 0.5 -> "<1 mi"
        else -> "${floor(abs(miles) + 0.5).toLong()} mi"
    }

    fun displayText(url: String): String {
        val withoutScheme = url.substringAfter("://", url)
        val host = withoutScheme.substringBefore('/').substringBefore('?').substringBefore('#').removePrefix("www.")
        val path = withoutScheme.substringAfter('/', "")
            .substringBefore('?')
            .substringBefore('#')
            .trim('/')
            .let { if (it.length <= 24) it else it.take(24) + "…" }
        return listOf(host, path).filter(String::isNotEmpty).joinToString("/").ifEmpty { url }
    }

    /**
     * Splits pointPath on commas and uses the first two parts as lat and lon, so the link uses the
     * same coordinate text as the NWS client.
     */
    fun nwsForecastPage(point: Coordinates): String =
        OkHttpNwsClient.pointPath(point).split(',').let { "https://forecast.weather.gov/MapClick.php?lat=${it[0]}&lon=${it[1]}" }

    /**
     * Shares ageText with offlineForecastNotice; the two differ only in the closing sentence.
     */
    fun savedForecastNotice(
        reference: Instant,
        now: Instant,
        verb: String = "updated",
    ): String =
        "Showing a saved forecast, $verb ${ageText(reference, now)}. Couldn't refresh."

    fun offlineForecastNotice(
        reference: Instant,
        now: Instant,
        verb: String = "updated",
    ): String =
        "Showing a saved forecast, $verb ${ageText(reference, now)}. You're offline."

    /** Uses the NWS issue time when available, otherwise the download time. */
    internal fun savedCopyNotice(current: NwsCurrentForecast, now: Instant, deviceOffline: Boolean): String? {
        // The NWS issue time is preferred. When it is missing, the download time is used and the
        // verb changes to "downloaded" so the age is not misattributed.
        val ageInstant = current.issuedAt ?: current.fetchedAt
        val verb = if (current.issuedAt != null) "updated" else "downloaded"
        // A stale copy is reported as "Couldn't refresh" even when offline, matching the order
        // used in forecastLine.
        return when {
            current.isStale -> savedForecastNotice(ageInstant, now, verb)
            deviceOffline -> offlineForecastNotice(ageInstant, now, verb)
            else -> null
        }
    }

    private fun ageText(updatedAt: Instant, now: Instant): String {
        // A reference time after now is clamped to zero, so clock skew reads "moments ago" and
        // never a negative age.
        val elapsed = Duration.between(updatedAt, now).let { if (it.isNegative) Duration.ZERO else it }
        return when {
            // Each unit truncates, so 59 minutes gives "59 minutes ago", 90 minutes gives "1 hour
            // ago" and 47 hours gives "1 day ago".
            elapsed.toMinutes() < 1 -> "moments ago"
            elapsed.toHours() < 1 -> "${plural(elapsed.toMinutes(), "minute")} ago"
            elapsed.toDays() < 1 -> "${plural(elapsed.toHours(), "hour")} ago"
            else -> "${plural(elapsed.toDays(), "day")} ago"
        }
    }

    fun updatedText(
        instant: Instant,
        pointZone: ZoneId?,
        deviceZone: ZoneId,
        locale: Locale = Locale.getDefault(),
    ): String {
        // Formats like "Jan 5, 3:07 PM" in the point's zone, falling back to the device zone; a
        // suffix is added only when the zones' offsets differ at that instant.
        val zone = pointZone ?: deviceZone
        val formatted = DateTimeFormatter.ofPattern("MMM d, h:mm a", locale).withZone(zone).format(instant)
        val abbreviation = zoneAbbreviation(pointZone, deviceZone, instant, locale)
        return if (abbreviation == null) formatted else "$formatted $abbreviation"
    }

    private fun hourText(instant: Instant, zone: ZoneId, locale: Locale): String =
        DateTimeFormatter.ofPattern("h a", locale).withZone(zone).format(instant)

    /**
     * Compares offsets at the given instant rather than zone IDs, so two different zones with the
     * same current offset get no suffix. A blank pattern result falls back to the zone's short
     * display name.
     */
    private fun zoneAbbreviation(
        pointZone: ZoneId?,
        deviceZone: ZoneId,
        at: Instant,
        locale: Locale,
    ): String? {
        pointZone ?: return null
        val forecastOffset = pointZone.rules.getOffset(at)
        val deviceOffset = deviceZone.rules.getOffset(at)
        if (forecastOffset == deviceOffset) return null
        val name = DateTimeFormatter.ofPattern("zzz", locale).withZone(pointZone).format(at)
        return name.ifBlank { pointZone.getDisplayName(TextStyle.SHORT, locale) }
    }

    /**
     * Only a count of exactly 1 is singular. ageText never passes 0, since anything under a minute
     * reads "moments ago".
     */
    private fun plural(count: Long, unit: String) =
        if (count == 1L) "1 $unit" else "$count ${unit}s"

    /**
     * UNKNOWN maps to null so the trend row shows only the signed delta.
     */
    private fun trendWord(trend: SnowTrend): String? = when (trend) {
        SnowTrend.RISING -> "Rising"
        SnowTrend.FALLING -> "Falling"
        SnowTrend.STABLE -> "Stable"
        SnowTrend.UNKNOWN -> null
    }

    // ── Timezone helpers ──────────────────────────────────────────────────────

    private fun stationToday(entry: StationEntry, clock: Clock): LocalDate =
        LocalDate.now(clock.withZone(entry.station.zoneIdOrNull() ?: clock.zone))

    /**
     * Shared by the snow, forecast and nearby blocks, so all three explain missing coordinates the
     * same way.
     */
    private const val NO_COORDINATES_MESSAGE =
        "This resort doesn't have coordinates, so SnoTeX can't get its forecast or find nearby stations."
    private const val NO_SNOW_DEPTH_MESSAGE =
        "No snow depth reported"
    /**
     * Placeholder for values that are missing; nearbyRow speaks it as-is when there is no note.
     */
    private const val NO_VALUE = "—"
}
