/*
 * Checks the four compare tiles built from station and resort slots. Filled tiles carry depth,
 * change, SWE, temperature, freshness and a spoken label. Blank or unknown slots become empty
 * tiles. When a reading is missing, a caption explains why, for a station or for a resort's nearby
 * station. The helpers build one tile for a single station, or for Vail with an optional nearby
 * snapshot, using the fixed clock and the US locale.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.data.NearbyLookup
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.DatedReading
import com.selvilix.snotex.domain.FreshnessLine
import com.selvilix.snotex.domain.FreshnessTone.NORMAL
import com.selvilix.snotex.domain.FreshnessTone.WARNING
import com.selvilix.snotex.domain.LatestDepth
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.RefreshFailure
import com.selvilix.snotex.domain.SnowTrend
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.domain.SupplementalReadings
import org.junit.Assert.assertEquals
import org.junit.Test

class ComparePresenterTest {

    private val at8 = mdt("2025-03-12T08:00")
    /**
     * Adds SWE 12.3 and a second reading of 28.6, which the tile shows as 29°F.
     */
    private val measured = FRESH.copy(
        supplemental = SupplementalReadings(DatedReading(12.3, day(12), at8), DatedReading(28.6, day(12), at8)),
    )
    /**
     * The expected tile for the FRESH entry: depth 42.0 and change 42.0 - 36.5 = +5.5 over the
     * week, so the trend is rising. The spoken label joins each part in tile order.
     */
    private val stationTile = CompareTile.Filled(
        slotNumber = 1, place = ComparePlace(PlaceType.STATION, STATION.id), name = "Berthoud Summit", state = "CO",
        kindLabel = "Station", depthText = "42.0\"", depthCaption = "Depth", deltaText = "+5.5\"",
        trend = SnowTrend.RISING, trendCaption = "Rising · 7d",
        swe = CompareMetric("SWE", "12.3\"", null, "SWE 12.3 inches"),
        temperature = CompareMetric("Temp", "29°F", null, "Temperature 29 degrees Fahrenheit"),
        freshness = FreshnessLine("Observed 8:00 AM MDT", NORMAL),
        spokenLabel = "Tile 1, Station Berthoud Summit, CO, Snow depth 42.0 inches, up 5.5 inches over 7d, " +
            "SWE 12.3 inches, Temperature 29 degrees Fahrenheit, Observed 8:00 AM MDT",
    )

    /**
     * Fills only slot 1 with the station and returns the first tile.
     */
    private fun stationTile(entry: StationEntry, offline: Boolean = false) =
        ComparePresenter.tiles(CompareSlots(stationIds = listOf(STATION.id, null, null, null)), listOf(entry), offline, CLOCK, US)
            .first() as CompareTile.Filled

    /**
     * Fills slot 1 with Vail and passes the snapshot, if there is one, keyed by Vail's id.
     */
    private fun resortTile(snapshot: CompareResortSnapshot?, offline: Boolean = false) =
        ComparePresenter.tiles(
            CompareSlots(resortIds = listOf(VAIL.id, null, null, null)), emptyList(), listOf(VAIL),
            listOfNotNull(snapshot).associateBy { VAIL.id }, offline, CLOCK, US,
        ).first() as CompareTile.Filled

    @Test
    fun fourTilesOneEachForAStationAResortAndEmptyOrUnknownSlots() {
        // Slot 1 holds a station, slot 2 a resort, slot 3 nothing, and slot 4 an id that no entry
        // has.
        val slots = CompareSlots(
            stationIds = listOf(STATION.id, null, null, "9999:CO:SNTL"),
            resortIds = listOf(null, VAIL.id, null, null),
        )
        // The nearby station sits 4.6 miles away, which the source line shows as 5 mi.
        val snapshot =
            CompareResortSnapshot(NearbyStatus.Known(NearbyLookup.Found(listOf(NEARBY))), NearbyReading(NEARBY, measured, false, false))
        val tiles = ComparePresenter.tiles(slots, listOf(measured), listOf(VAIL), mapOf(VAIL.id to snapshot), false, CLOCK, US)

        assertEquals(stationTile, tiles[0])
        // The resort tile reuses its nearby station's figures under the resort's name.
        assertEquals(
            stationTile.copy(
                slotNumber = 2, place = ComparePlace(PlaceType.RESORT, VAIL.id), name = "Vail", state = "CO, US",
                kindLabel = "Resort", sourceLine = "Nearby SNOTEL: Berthoud Summit · 5 mi",
                spokenLabel = stationTile.spokenLabel
                    .replace("Tile 1, Station Berthoud Summit", "Tile 2, Resort Vail, nearby SNOTEL station Berthoud Summit"),
            ),
            tiles[1],
        )
        // The blank slot and the unknown id both become empty tiles that keep their slot numbers.
        assertEquals(listOf(CompareTile.Empty(3), CompareTile.Empty(4)), tiles.drop(2))
    }

    @Test
    fun stationTileCaptionsExplainAMissingDepthOrHistory() {
        // With no reading and a 503 failure, every figure shows a dash and the trend is unknown
        // with no caption. The freshness line becomes a warning that names the status.
        val failed = stationTile(StationEntry(STATION, lastRefreshFailure = RefreshFailure.Http(503)))
        assertEquals(
            stationTile.copy(
                depthText = "—", depthCaption = "No reading", deltaText = "—", trend = SnowTrend.UNKNOWN, trendCaption = null,
                swe = CompareMetric("SWE", "—", null, "SWE not available"),
                temperature = CompareMetric("Temp", "—", null, "Temperature not available"),
                freshness = FreshnessLine("Server returned HTTP 503", WARNING),
                spokenLabel = "Tile 1, Station Berthoud Summit, CO, Snow depth not available, No reading, " +
                    "SWE not available, Temperature not available, Server returned HTTP 503",
            ),
            failed,
        )
        // With no reading and no failure, the caption depends on state: online it waits, offline
        // it says nothing was downloaded, and the depth-not-reported flag gets its own wording.
        assertEquals("Loading…", stationTile(StationEntry(STATION)).depthCaption)
        assertEquals("Not downloaded yet", stationTile(StationEntry(STATION), offline = true).depthCaption)
        assertEquals("No snow depth reported", stationTile(StationEntry(STATION, depthNotReported = true)).depthCaption)

        // Depth without a week of history shows the depth but no change. The third supplemental
        // flag adds the data-service note to the SWE metric.
        val noHistory =
            stationTile(StationEntry(STATION, LatestDepth(42.0, day(12), at8), supplemental = SupplementalReadings(null, null, true)))
        assertEquals(listOf("42.0\"", "—", "No 7d history"), with(noHistory) { listOf(depthText, deltaText, trendCaption) })
        assertEquals(
            CompareMetric("SWE", "—", "Unavailable from the data service", "SWE not available, Unavailable from the data service"),
            noHistory.swe,
        )
    }

    @Test
    fun resortTileWithoutNearbySnowSaysWhere() {
        // An empty nearby lookup leaves every figure as a dash and gives no freshness line. The
        // source and spoken lines say no nearby station is available.
        val none = resortTile(CompareResortSnapshot(NearbyStatus.Known(NearbyLookup.Found(emptyList())), null))
        assertEquals(
            listOf<Any?>("Vail", "CO, US", "Resort", "Nearby SNOTEL unavailable", "—", "—", SnowTrend.UNKNOWN, null, null),
            with(none) { listOf(name, state, kindLabel, sourceLine, depthText, deltaText, trend, trendCaption, freshness) },
        )
        assertEquals(
            "Tile 1, Resort Vail, CO, US, Nearby SNOTEL unavailable, snow depth not available, " +
                "No nearby SNOTEL station reports snow depth, SWE not available, Temperature not available",
            none.spokenLabel,
        )
        // Reads only the depth caption of a Vail tile.
        fun caption(snapshot: CompareResortSnapshot?, offline: Boolean = false) = resortTile(snapshot, offline).depthCaption
        // Wraps a finished lookup and an optional primary reading into a snapshot.
        fun known(lookup: NearbyLookup, primary: NearbyReading? = null) = CompareResortSnapshot(NearbyStatus.Known(lookup), primary)

        // With no snapshot yet, the caption says it is searching when online and says nothing was
        // downloaded when offline.
        assertEquals("Finding nearby SNOTEL station…", caption(null))
        assertEquals("Nearby snow not downloaded yet", caption(null, offline = true))
        assertEquals("No coordinates available for nearby snow", caption(CompareResortSnapshot(NearbyStatus.NoCoordinates, null)))
        // A catalog failure shows the failure's own message.
        assertEquals("Can't reach the server", caption(known(NearbyLookup.CatalogUnavailable(RefreshFailure.Network))))
        // An incomplete empty lookup says the stations could not be checked, not that none exist.
        assertEquals("Nearby SNOTEL stations couldn't be checked", caption(known(NearbyLookup.Found(emptyList(), incomplete = true))))
        // When a nearby station is found but its reading is still loading, the caption shows
        // Loading… while the source line already names the station.
        val pending = known(NearbyLookup.Found(listOf(NEARBY)), NearbyReading(NEARBY, null, false, true))
        assertEquals("Loading…", caption(pending))
        assertEquals("Nearby SNOTEL: Berthoud Summit · 5 mi", resortTile(pending).sourceLine)
    }
}
