/*
 * Turns the user's compare-slot picks into view models for a fixed-size compare screen: one tile
 * per slot, a chooser list for filling a slot, an aggregate data status, and the ids to refresh. A
 * station tile combines a StationPresenter row with depth status, a trend delta and supplemental
 * SWE and temperature readings. A resort tile reuses the station path when its snapshot holds a
 * built nearby SNOTEL entry; otherwise it shows placeholders and a caption drawn from the
 * nearby-lookup status. Each tile pairs its visible text with a comma-joined spoken label. The
 * functions keep no state and take clock and locale as arguments, so output depends only on the
 * inputs.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.domain.COMPARE_SLOT_COUNT
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.ConnectionState
import com.selvilix.snotex.domain.DataStatus
import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.DepthStatus
import com.selvilix.snotex.domain.depthStatus
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.zoneIdOrNull
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.ResortInfo
import com.selvilix.snotex.domain.SnowDepthFormat
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.depthObservations
import com.selvilix.snotex.domain.TemperatureFormat
import com.selvilix.snotex.domain.TrendDelta
import com.selvilix.snotex.domain.TrendDeltaCalculator
import java.time.Clock
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

object ComparePresenter {
    /**
     * Placeholder shown in place of a missing depth, delta or metric value.
     */
    private const val NO_VALUE = "—"

    /**
     * Station-only overload: it passes no resorts and no snapshots, so any slot holding a resort
     * place renders as Empty.
     */
    fun tiles(
        slots: CompareSlots,
        entries: List<StationEntry>,
        isOffline: Boolean,
        clock: Clock,
        locale: Locale = Locale.getDefault(),
    ): List<CompareTile> = tiles(
        slots = slots,
        entries = entries,
        resorts = emptyList(),
        resortSnapshots = emptyMap(),
        isOffline = isOffline,
        clock = clock,
        locale = locale,
    )

    fun tiles(
        slots: CompareSlots,
        entries: List<StationEntry>,
        resorts: List<Resort>,
        resortSnapshots: Map<String, CompareResortSnapshot>,
        isOffline: Boolean,
        clock: Clock,
        locale: Locale = Locale.getDefault(),
    ): List<CompareTile> {
        // Inputs are indexed by id so each slot lookup is a map hit; if two entries share an id,
        // associateBy keeps the last one.
        val entriesById = entries.associateBy { it.station.id }
        val resortsById = resorts.associateBy { it.id }
        // Always yields exactly COMPARE_SLOT_COUNT tiles in slot order, even when fewer places are
        // chosen; slotNumber gives the displayed number for each index.
        return List(COMPARE_SLOT_COUNT) { slot ->
            val number = CompareSlots.slotNumber(slot)
            // An unoccupied slot returns Empty from the List builder lambda before the type switch
            // is reached.
            val place = slots.placeAt(slot)
                ?: return@List CompareTile.Empty(number)
            when (place.type) {
                PlaceType.STATION -> {
                    val entry = entriesById[place.id]
                        // Unknown station id: show an empty slot.
                        ?: return@List CompareTile.Empty(number)
                    filled(number, entry, isOffline, clock, locale)
                }

                PlaceType.RESORT -> {
                    // A resort id missing from the resorts list also gives an empty slot, but a
                    // missing snapshot does not; it is passed on as null.
                    val resort = resortsById[place.id]
                        ?: return@List CompareTile.Empty(number)
                    resortFilled(
                        number = number,
                        resort = resort,
                        snapshot = resortSnapshots[resort.id],
                        isOffline = isOffline,
                        clock = clock,
                        locale = locale,
                    )
                }
            }
        }
    }

    /** Spoken/TalkBack label for an empty slot. */
    fun emptyLabel(slotNumber: Int) = "Tile $slotNumber, empty"

    /**
     * Builds a station tile. Depth, delta and trend texts are numeric only when the status is
     * Reported. Every other status gives the placeholder plus a caption explaining why.
     */
    private fun filled(
        number: Int,
        entry: StationEntry,
        isOffline: Boolean,
        clock: Clock,
        locale: Locale,
    ): CompareTile.Filled {
        val row = StationPresenter.row(entry, clock, locale)
        val status = entry.depthStatus()
        val reported = status as? DepthStatus.Reported
        // The delta is computed only for a reported depth, so a non-null delta implies reported is
        // non-null.
        val delta = reported?.let {
            TrendDeltaCalculator.delta(entry.depthObservations())
        }

        val depthText = reported?.depth?.let { SnowDepthFormat.tenthsInches(it.depthInches) + "\"" }
            ?: NO_VALUE
        val depthLabel = when (status) {
            is DepthStatus.Reported -> "Depth"
            DepthStatus.NotReported -> "No snow depth reported"
            is DepthStatus.Unavailable -> "No reading"
            // A pending station is loading, or was never downloaded because
            // the phone is offline.
            DepthStatus.NotLoaded -> if (isOffline) "Not downloaded yet" else "Loading…"
        }
        val deltaText = delta?.let { SnowDepthFormat.signedTenths(it.deltaInches) + "\"" } ?: NO_VALUE
        // trendText is null only when the depth is not reported; with a reported depth and no
        // delta it becomes "No 7d history".
        val trendText = when {
            reported == null -> null
            delta == null -> "No 7d history"
            // Unknown trend: show the change window without a trend word.
            row.trend == SnowTrend.UNKNOWN -> "${delta.displayWindowTitle} change"
            else -> "${StationDetailPresenter.trendWord(row.trend)} · ${delta.displayWindowTitle}"
        }

        // With supplemental data, metric() gets the SWE reading, its unavailable flag, the latest
        // depth and the station zone for the as-of note. Without it, the fallback call passes a
        // null reading, so metric returns its not-available form early and never calls the format
        // lambdas.
        val swe = entry.supplemental?.let { supplemental ->
            metric(
                label = "SWE",
                spokenName = "SWE",
                reading = supplemental.sweInches,
                unavailable = supplemental.sweUnavailable,
                depth = entry.latest,
                zone = entry.station.zoneIdOrNull(),
                locale = locale,
                format = { SnowDepthFormat.tenthsInches(it) + "\"" },
                spokenValue = { "${SnowDepthFormat.tenthsInches(it)} inches" },
            )
        } ?: metric(
            label = "SWE",
            spokenName = "SWE",
            reading = null,
            unavailable = entry.supplemental?.sweUnavailable == true,
            depth = null,
            zone = null,
            locale = locale,
            format = { NO_VALUE },
            spokenValue = { NO_VALUE },
        )

        // Temperature follows the same two-branch shape as SWE; its spoken value is formatted with
        // zero decimal places.
        val temperature = entry.supplemental?.let { supplemental ->
            metric(
                label = "Temp",
                spokenName = "Temperature",
                reading = supplemental.temperatureFahrenheit,
                unavailable = supplemental.temperatureUnavailable,
                depth = entry.latest,
                zone = entry.station.zoneIdOrNull(),
                locale = locale,
                format = { TemperatureFormat.fahrenheit(it) },
                spokenValue = { "${SnowDepthFormat.fixed(it, 0)} degrees Fahrenheit" },
            )
        } ?: metric(
            label = "Temp",
            spokenName = "Temperature",
            reading = null,
            unavailable = entry.supplemental?.temperatureUnavailable == true,
            depth = null,
            zone = null,
            locale = locale,
            format = { NO_VALUE },
            spokenValue = { NO_VALUE },
        )

        // The spoken parts are joined with commas in a fixed order: tile, station, state if not
        // blank, depth and change (or the reason for no depth), SWE, temperature, then freshness
        // when present.
        val spoken = buildList {
            add("Tile $number")
            add("Station ${entry.station.name}")
            entry.station.state?.takeIf(String::isNotBlank)?.let(::add)
            if (reported != null) {
                add("Snow depth ${SnowDepthFormat.tenthsInches(reported.depth.depthInches)} inches")
                // Speak the change in words; fall back to the trend text.
                val change = delta?.let(::spokenChange) ?: checkNotNull(trendText)
                add(change)
            } else {
                add("Snow depth not available")
                // depthLabel gives the reason, for example "Loading…" online or "Not downloaded
                // yet" offline for a NotLoaded station.
                add(depthLabel)
            }
            add(swe.spoken)
            add(temperature.spoken)
            row.freshness?.text?.let(::add)
        }.joinToString(", ")

        // A blank state is turned into null, so the tile shows no empty state text.
        return CompareTile.Filled(
            slotNumber = number,
            place = ComparePlace(PlaceType.STATION, entry.station.id),
            name = entry.station.name,
            state = entry.station.state?.takeIf(String::isNotBlank),
            kindLabel = "Station",
            depthText = depthText,
            depthCaption = depthLabel,
            deltaText = deltaText,
            trend = row.trend,
            trendCaption = trendText,
            swe = swe,
            temperature = temperature,
            freshness = row.freshness,
            spokenLabel = spoken,
        )
    }

    /**
     * Builds a resort tile. If the snapshot holds a built entry for the nearby station, the
     * station tile is reused and relabelled. Otherwise the tile shows placeholders, with a caption
     * chosen from the nearby-lookup status.
     */
    private fun resortFilled(
        number: Int,
        resort: Resort,
        snapshot: CompareResortSnapshot?,
        isOffline: Boolean,
        clock: Clock,
        locale: Locale,
    ): CompareTile.Filled {
        val nearby = snapshot?.primary?.nearby
        // The station name and distance text are joined with " · ". listOfNotNull drops the
        // distance when distanceText returns null.
        val nearbyText = nearby
            ?.let {
                listOfNotNull(
                    "Nearby SNOTEL: ${it.station.name}",
                    ResortPresenter.distanceText(it.miles),
                ).joinToString(" · ")
            }
            ?: "Nearby SNOTEL unavailable"

        val builtEntry = snapshot?.primary?.entry
        if (builtEntry != null) {
            val stationTile = filled(number, builtEntry, isOffline, clock, locale)
            // copy keeps the station's depth, delta, trend, metrics and freshness and swaps only
            // the identity fields, so the tile's place is the resort, not the station.
            return stationTile.copy(
                place = ComparePlace(PlaceType.RESORT, resort.id),
                name = resort.name,
                state = ResortInfo.locationText(resort).takeIf(String::isNotBlank),
                kindLabel = "Resort",
                sourceLine = nearbyText,
                spokenLabel = stationTile.spokenLabel.replace(
                    "Station ${builtEntry.station.name}",
                    "Resort ${resort.name}, nearby SNOTEL station ${builtEntry.station.name}",
                ),
            )
        }

        // A missing snapshot is treated like Loading, and being offline switches the loading
        // wording to "not downloaded yet".
        val failureText = when (val catalog = snapshot?.nearby) {
            null, NearbyStatus.Loading -> if (isOffline) {
                "Nearby snow not downloaded yet"
            } else {
                "Finding nearby SNOTEL station…"
            }

            NearbyStatus.NoCoordinates -> "No coordinates available for nearby snow"
            is NearbyStatus.Known -> when (val lookup = catalog.lookup) {
                is NearbyLookup.CatalogUnavailable -> MissingDataText.cardFailure(lookup.failure)
                is NearbyLookup.Found -> when {
                    // A nearby station was found but its entry is still loading, so the tile shows
                    // a loading message rather than a failure.
                    nearby != null && snapshot?.primary?.isLoading == true ->
                        if (isOffline) "Nearby snow not downloaded yet" else "Loading…"

                    // An incomplete lookup means some stations could not be checked. This is kept
                    // apart from a complete search in which no nearby station reports depth.
                    lookup.incomplete -> "Nearby SNOTEL stations couldn't be checked"
                    else -> "No nearby SNOTEL station reports snow depth"
                }
            }
        }
        // The positional arguments are label, value, note and spoken, as in metric(). Without a
        // built entry there are no supplemental readings to show.
        val swe = CompareMetric("SWE", NO_VALUE, null, "SWE not available")
        val temperature = CompareMetric("Temp", NO_VALUE, null, "Temperature not available")
        // A blank location is spoken as "location unavailable", while the visible state becomes
        // null.
        val spoken = listOf(
            "Tile $number",
            "Resort ${resort.name}",
            ResortInfo.locationText(resort).ifBlank { "location unavailable" },
            nearbyText,
            "snow depth not available",
            failureText,
            swe.spoken,
            temperature.spoken,
        ).joinToString(", ")

        return CompareTile.Filled(
            slotNumber = number,
            place = ComparePlace(PlaceType.RESORT, resort.id),
            name = resort.name,
            state = ResortInfo.locationText(resort).takeIf(String::isNotBlank),
            kindLabel = "Resort",
            sourceLine = nearbyText,
            depthText = NO_VALUE,
            depthCaption = failureText,
            deltaText = NO_VALUE,
            trend = SnowTrend.UNKNOWN,
            trendCaption = null,
            swe = swe,
            temperature = temperature,
            freshness = null,
            spokenLabel = spoken,
        )
    }

    // Spoken form of a depth change, rounded to tenths of an inch.
    private fun spokenChange(delta: TrendDelta): String {
        // The zero test is done on the formatted amount, so any change that formats as "0.0" is
        // spoken as no change even if deltaInches is slightly non-zero.
        val amount = SnowDepthFormat.tenthsInches(abs(delta.deltaInches))
        val window = delta.displayWindowTitle
        return when {
            amount == "0.0" -> "no change over $window"
            delta.deltaInches > 0 -> "up $amount inches over $window"
            else -> "down $amount inches over $window"
        }
    }

    /**
     * Builds one supplemental metric. A missing reading gives the placeholder value, with a note
     * only when the service flagged the value unavailable. Otherwise the note comes from
     * ObservationNotes.asOf, using the latest depth and the station zone.
     */
    private fun metric(
        label: String,
        spokenName: String,
        reading: DatedReading?,
        unavailable: Boolean,
        depth: LatestDepth?,
        zone: ZoneId?,
        locale: Locale,
        format: (Double) -> String,
        spokenValue: (Double) -> String,
    ): CompareMetric {
        if (reading == null) {
            // Example: with a null SWE reading and unavailable true, the spoken text is "SWE not
            // available, Unavailable from the data service". With unavailable false it is just
            // "SWE not available".
            val note = unavailable.takeIf { it }?.let { "Unavailable from the data service" }
            val spoken = buildString {
                append(spokenName)
                append(" not available")
                note?.let { append(", $it") }
            }
            return CompareMetric(
                label = label,
                value = NO_VALUE,
                note = note,
                spoken = spoken,
            )
        }
        val note = ObservationNotes.asOf(
            reading = reading,
            depth = depth,
            stationZone = zone,
            locale = locale,
            unavailable = unavailable,
        )
        return CompareMetric(
            label = label,
            value = format(reading.value),
            note = note,
            spoken = buildString {
                append(spokenName)
                append(" ")
                append(spokenValue(reading.value))
                // Here the note follows the value after a single space, with no comma, unlike the
                // not-available form above.
                note?.let { append(" $it") }
            },
        )
    }

    /**
     * Station-only overload; the empty resorts list it passes is never read by the station branch.
     */
    fun chooser(
        slot: Int,
        slots: CompareSlots,
        entries: List<StationEntry>,
    ): ChooserModel? = chooser(
        slot = slot,
        type = PlaceType.STATION,
        slots = slots,
        entries = entries,
        resorts = emptyList(),
    )

    fun chooser(
        slot: Int,
        type: PlaceType,
        slots: CompareSlots,
        entries: List<StationEntry>,
        resorts: List<Resort>,
    ): ChooserModel? {
        // A slot index outside the slot range yields null instead of a model.
        if (slot !in 0 until COMPARE_SLOT_COUNT) return null
        // Candidates are sorted by name ignoring case, then by id, so places with equal names keep
        // a stable order.
        val collator = String.CASE_INSENSITIVE_ORDER
        val candidates = when (type) {
            PlaceType.STATION -> entries.map { entry ->
                Triple(
                    ComparePlace(type, entry.station.id),
                    entry.station.name,
                    entry.station.state,
                )
            }

            PlaceType.RESORT -> resorts.map { resort ->
                Triple(
                    ComparePlace(type, resort.id),
                    resort.name,
                    ResortInfo.locationText(resort).takeIf(String::isNotBlank),
                )
            }
        }.sortedWith(
            compareBy<Triple<ComparePlace, String, String?>, String>(collator) { it.second }
                .thenBy { it.first.id },
        )

        val rows = candidates.map { (place, name, state) ->
            val occupied = slots.slotOf(place)
            // Example: when choosing for slot 1, a place already in slot 1 is Current, and a place
            // in slot 0 is InUse with slotNumber(0).
            val status = when {
                occupied == null -> ChooserStatus.Available
                occupied == slot -> ChooserStatus.Current
                else -> ChooserStatus.InUse(CompareSlots.slotNumber(occupied))
            }
            ChooserRow(
                place = place,
                name = name,
                state = state?.takeIf(String::isNotBlank),
                status = status,
            )
        }
        // currentName is set only when the slot holds a place of the requested type that appears
        // among the candidates. For example, a resort in the slot shows no current name in the
        // station chooser.
        val currentSelectionId = slots.placeAt(slot)
            ?.takeIf { it.type == type }
            ?.id
        val currentSelection = currentSelectionId
            ?.let { id -> candidates.firstOrNull { (place, _, _) -> place.id == id }?.second }
        return ChooserModel(
            slotNumber = CompareSlots.slotNumber(slot),
            currentName = currentSelection,
            rows = rows,
        )
    }

    /** Aggregate data status for the stations placed in the compare slots. */
    fun status(
        slots: CompareSlots,
        entries: List<StationEntry>,
        connection: ConnectionState,
        clock: Clock,
    ): DataStatus? {
        // Entries whose station sits in no slot are dropped before the dashboard status is
        // computed; resort slots add nothing here.
        val selected = entries.filter { it.station.id in slots.stationIds }
        return StationPresenter.dashboardStatus(selected, connection, clock)
    }

    /** Slot station ids that have a matching entry, in slot order. */
    fun stationsToRefresh(
        slots: CompareSlots,
        entries: List<StationEntry>,
    ): List<String> {
        // A hash set makes each membership check constant time. Null ids from empty slots are
        // removed before filtering, so only slotted stations that have an entry are returned.
        val restored = entries.map { it.station.id }.toHashSet()
        return slots.stationIds.filterNotNull().filter(restored::contains)
    }

    fun resortsToRefresh(
        slots: CompareSlots,
        resorts: List<Resort>,
    ): List<String> {
        // Same filtering as stationsToRefresh, applied to resort ids: only resorts present in the
        // list, kept in slots.resortIds order.
        val restored = resorts.map { it.id }.toHashSet()
        return slots.resortIds.filterNotNull().filter(restored::contains)
    }
}
