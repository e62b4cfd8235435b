/*
 * Covers NearbyStations: great-circle distance, the SNOTEL test, ranking candidate stations around
 * a point, and the select step that keeps up to a limit of stations. select is a suspend function
 * that asks three callbacks in turn: cached depth, then known support, then a live check limited
 * by a budget. The tests log which stations reach check, to show that earlier answers, the budget
 * and a filled limit stop further checks. Rows whose support stays unknown are counted as
 * unverified instead of being kept.
 */
package com.selvilix.snotex.domain

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NearbyStationsTest {

    /**
     * By default every station sits at the same point on the SNTL network; each test overrides
     * only what it varies.
     */
    private fun station(id: String, lat: Double? = 40.0, lon: Double? = -105.0, network: String? = "SNTL") =
        Station(id, id, "CO", null, lat, lon, network, null)

    private fun near(id: String) = NearbyStation(station(id), 1.0)

    /**
     * Wraps select with map-backed callbacks. check logs every id it is asked about and returns
     * the mapped answer, or null when the id is not in the map.
     */
    private fun select(
        list: List<NearbyStation>,
        limit: Int = 5,
        budget: Int = 12,
        cached: Set<String> = emptySet(),
        support: Map<String, Boolean> = emptyMap(),
        checks: Map<String, Boolean?> = emptyMap(),
        checked: MutableList<String> = mutableListOf(),
    ) = runBlocking {
        NearbyStations.select(
            list, limit, budget,
            hasCachedDepth = { it in cached },
            knownSupport = { support[it] },
            check = { checked += it.id; checks[it.id] },
        )
    }

    @Test
    fun haversineGivesAboutSixtyNineMilesPerDegreeOfLatitude() {
        assertEquals(69.09, NearbyStations.haversineMiles(40.0, -105.0, 41.0, -105.0), 0.01)
    }

    @Test
    fun snotelIsDecidedByNetworkBeforeIdSuffix() {
        // A non-blank network decides, after trimming and ignoring case, even when the id suffix
        // disagrees. A blank network falls back to the id's suffix, also case-insensitively.
        assertFalse(NearbyStations.isSnotel(station("1:CO:SNTL", network = "SCAN")))
        assertTrue(NearbyStations.isSnotel(station("2:CO:SCAN", network = " sntl ")))
        assertTrue(NearbyStations.isSnotel(station("3:co:sntl", network = "  ")))
        assertFalse(NearbyStations.isSnotel(station("4:CO:SCAN", network = null)))
    }

    @Test
    fun candidatesKeepPlacedSnotelStationsByDistanceThenId() {
        val catalog = listOf(
            station("far", lat = 41.0), station("b", lat = 40.5), station("a", lat = 40.5),
            station("unplaced", lon = null), station("scan", lat = 40.01, network = "SCAN"),
        )
        val point = Coordinates(40.0, -105.0)
        val all = NearbyStations.candidates(catalog, point)
        // unplaced has no longitude and scan is not SNOTEL, so both are dropped. a and b tie at
        // half a degree and are ordered by id.
        assertEquals(listOf("a", "b", "far"), all.map { it.station.id })
        // Half a degree of latitude: 69.09 / 2 ≈ 34.55 miles.
        assertEquals(34.55, all[0].miles, 0.01)
        // pool caps the list after ordering, keeping the nearest two.
        assertEquals(listOf("a", "b"), NearbyStations.candidates(catalog, point, pool = 2).map { it.station.id })
    }

    @Test
    fun cachedDepthAndKnownSupportDecideBeforeAnyCheck() {
        val checked = mutableListOf<String>()
        val result = select(
            listOf(near("cached"), near("known"), near("unsupported"), near("unknown")),
            cached = setOf("cached"),
            support = mapOf("cached" to false, "known" to true, "unsupported" to false),
            checks = mapOf("unknown" to true),
            checked = checked,
        )
        // cached is kept despite support being false, unsupported is dropped without a check, and
        // only unknown reaches check.
        assertEquals(listOf("cached", "known", "unknown"), result.stations.map { it.station.id })
        assertEquals(0, result.unverified)
        assertEquals(listOf("unknown"), checked)
    }

    @Test
    fun unknownRowsPastBudgetOrInconclusiveCountAsUnverifiedWhileKnownRowsFill() {
        val checked = mutableListOf<String>()
        val result = select(
            listOf(near("u1"), near("u2"), near("known")),
            budget = 1,
            support = mapOf("known" to true),
            checks = mapOf("u1" to null, "u2" to true),
            checked = checked,
        )
        // With a budget of 1, u1 uses the only check and comes back null, so u2 is never checked.
        // Both count as unverified, while known still fills a slot.
        assertEquals(listOf("known"), result.stations.map { it.station.id })
        assertEquals(2, result.unverified)
        assertEquals(listOf("u1"), checked)
        // True for a limit of 5 because only 1 station was found and some rows are unverified;
        // false for a limit of 1, which was met.
        assertTrue(result.isIncomplete(5))
        assertFalse(result.isIncomplete(1))
    }

    @Test
    fun stopsAtLimitWithoutCheckingFurtherRows() {
        val checked = mutableListOf<String>()
        val result = select(listOf(near("known"), near("unknown")), limit = 1, support = mapOf("known" to true), checked = checked)
        assertEquals(listOf("known"), result.stations.map { it.station.id })
        // Once known fills the limit of 1, unknown is never checked.
        assertTrue(checked.isEmpty())
        val none = runBlocking {
            // With a limit of 0, no callback may run; each one would throw.
            NearbyStations.select(listOf(near("a")), 0, hasCachedDepth = { error("called") }, knownSupport = { error("called") }, check = { error("called") })
        }
        assertEquals(NearbySelection(emptyList(), 0), none)
    }
}
