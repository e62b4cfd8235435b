/*
 * Tests CompareScreen and CompareChooserScreen on real repositories, with a MockWebServer whose
 * dispatcher, SnowApi, stands in for the snow data service. given() saves stations and the resort
 * and assigns tiles through the app's repositories before a screen is set. showCompare or
 * showChooser then renders it with callbacks that append to opened, so navigation shows up as an
 * ordered list of strings. SnowApi counts latest-readings requests and can hold and then drop the
 * first one, which lets tests check when refreshes happen. Tiles are found by their spoken content
 * descriptions, matched as substrings.
 */
package com.selvilix.snotex.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.Connectivity
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.Station
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompareScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Built with both stations so it can serve the catalog and their readings; the same instance
     * is kept so its request counter can be read.
     */
    private val api = SnowApi(SUMMIT, JONES)
    private val server = MockWebServer().apply { dispatcher = api }
    private val app = ApplicationProvider.getApplicationContext<SnoTeXApplication>()
    /**
     * A getter, so each use reads the application's container at that moment instead of a value
     * captured when the test object is built.
     */
    private val c get() = app.container
    private val opened = mutableListOf<String>()

    @Before fun start() {
        server.start()
        // trimEnd drops the trailing slash of the server root; stop clears the property again.
        System.setProperty("snotex.snowApiUrl", server.url("").toString().trimEnd('/'))
    }

    @After fun stop() {
        System.clearProperty("snotex.snowApiUrl")
        server.shutdown()
    }

    /** Saves places and fills tiles through the app's repositories. */
    private fun given(stations: List<Station> = listOf(SUMMIT), resort: Boolean = false, vararg tiles: ComparePlace) = runBlocking {
        // Each place's index in tiles becomes its slot: tiles[0] goes to slot 0, shown as Tile 1.
        stations.forEach { c.repository.add(it) }
        if (resort) c.resorts.add(WINTER_PARK)
        c.compare.loadIfNeeded()
        tiles.forEachIndexed { slot, place -> c.compare.assign(slot, place) }
    }

    /** The view model the way SnoTeXApp builds it. */
    private fun model() = CompareViewModel(c.repository, c.compare, c.clock, resorts = c.resorts, nearby = c.nearbySnow)

    private fun showCompare(model: CompareViewModel = model()) = compose.setContent {
        CompareScreen(
            model,
            onOpenStationDetail = { opened += "station $it" },
            onOpenResortDetail = { opened += "resort $it" },
            onOpenChooser = { opened += "chooser $it" },
        )
    }

    /**
     * slot is zero-based, so showChooser(2) is the chooser for Tile 3.
     */
    private fun showChooser(slot: Int) = compose.setContent {
        CompareChooserScreen(model(), slot, onBack = { opened += "back" }, onLeaveCompare = { opened += "dashboard" })
    }

    private fun waitForTile(spoken: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(spoken, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tile(spoken: String) = compose.onNode(hasContentDescription(spoken, substring = true))

    @Test
    fun comparesStationAndResortTilesSideBySideWithTheirReadingsAndStatus() {
        given(resort = true, tiles = arrayOf(STATION_TILE, RESORT_TILE))
        showCompare()
        // SnowApi reports 812.8 mm of depth, which reads as 32.0 inches (812.8 / 25.4). Likewise
        // 254 mm of SWE is 10.0 inches and -5 °C is 23 °F.
        waitForTile("Snow depth 32.0 inches, up 2.8 inches over 7d")
        tile("Station Berthoud Summit").assertContentDescription("SWE 10.0 inches", "Temperature 23 degrees Fahrenheit")
        waitForTile("Resort Winter Park, nearby SNOTEL station Jones Pass")
        compose.waitForText("Up to date", substring = true)
        // Two columns at 320 dp: tiles 1 and 2 share a row.
        val first = tile("Tile 1").getUnclippedBoundsInRoot()
        val second = tile("Tile 2").getUnclippedBoundsInRoot()
        assertEquals(first.top, second.top)
        assert(second.left > first.right)
        // At the same width of 360, a second argument of 1f gives two columns and 1.3f gives one,
        // so the count depends on both arguments.
        assertEquals(2, CompareLayout.columns(360, 1f))
        assertEquals(1, CompareLayout.columns(360, 1.3f))
    }

    @Test
    fun replacesATileThroughTheChooserMarkingCurrentAndInUsePlaces() {
        // JONES goes in slot 1, so while slot 0 is being replaced the chooser marks it as already
        // in Tile 2.
        given(listOf(SUMMIT, JONES), resort = true, STATION_TILE, ComparePlace(PlaceType.STATION, JONES.id))
        showChooser(0)
        compose.waitForText("Replacing Tile 1: Berthoud Summit")
        compose.onNodeWithText("Current").assertExists()
        compose.onNodeWithText("Already in Tile 2").assertExists()
        // The place in another tile stays there: the chooser explains and stays open.
        compose.onNodeWithText("Jones Pass").performClick()
        compose.waitForText("That station is already in Tile 2.")
        compose.onNodeWithText("Resorts").performClick()
        compose.onNodeWithText("Winter Park").performClick()
        // Picking a place not held by another tile assigns it and goes back, recorded as the
        // single entry back.
        compose.settle { opened == listOf("back") }
        assertEquals(RESORT_TILE, c.compare.state.value.slots.placeAt(0))
    }

    @Test
    fun withNothingSavedTheChooserLeadsToTheDashboard() {
        // No stations and no resort are saved, so the chooser has nothing to offer.
        given(stations = emptyList())
        showChooser(2)
        compose.waitForText("Choose a station or resort for Tile 3.")
        compose.onNodeWithText("No stations yet").assertExists()
        compose.onNodeWithText("Go to Dashboard").performClick()
        assertEquals(listOf("dashboard"), opened)
    }

    @Test
    fun opensTileDetailsAndTheChooserAndClearsATile() {
        given(resort = true, tiles = arrayOf(STATION_TILE, RESORT_TILE))
        showCompare()
        waitForTile("Station Berthoud Summit")
        tile("Station Berthoud Summit").performClick()
        tile("Resort Winter Park").performClick()
        // The empty Tile 3 may lie outside the visible area, so it is scrolled into view before
        // the click.
        tile("Tile 3, empty").performScrollTo().performClick()
        // The resort opens by its id, and Tile 3 opens the chooser with its zero-based slot, 2.
        assertEquals(listOf("station ${SUMMIT.id}", "resort winter-park", "chooser 2"), opened)
        compose.onNodeWithContentDescription("More actions for Berthoud Summit").performScrollTo().performClick()
        compose.onNodeWithText("Clear").performClick()
        waitForTile("Tile 1, empty")
        assertNull(c.compare.state.value.slots.placeAt(0))
    }

    @Test
    fun anUnreadableSavedListKeepsTheTilesAsTheyAre() {
        given(tiles = arrayOf(STATION_TILE))
        // The saved resorts file is overwritten with invalid JSON after given, so the screen meets
        // a list it can't read.
        File(app.filesDir, "snotex/saved_resorts.v1.json").writeText("{ not json")
        showCompare()
        compose.waitForText("Your saved resorts couldn't be read")
        // While that warning stands, clicking an empty tile opens nothing and Clear is disabled,
        // so opened stays empty.
        tile("Tile 2, empty").performClick()
        compose.onNodeWithContentDescription("More actions for Berthoud Summit").performClick()
        compose.onNodeWithText("Clear").assertIsNotEnabled()
        assertEquals(emptyList<String>(), opened)
    }

    @Test
    fun refreshesOnOpenAndAgainWhenPulled() {
        given(tiles = arrayOf(STATION_TILE))
        showCompare()
        waitForTile("Snow depth 32.0 inches")
        // Opening the screen makes one latest request.
        assertEquals(1, api.latest.get())
        // Fresh readings are fetched again only because the pull forces it.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        compose.settle { api.latest.get() == 2 }
    }

    @Test
    fun refreshesAgainWhenTheNetworkComesBack() {
        given(tiles = arrayOf(STATION_TILE))
        // The first latest request will wait on this latch and then be dropped.
        api.dropFirst = CountDownLatch(1)
        showCompare()
        // Waits until the held request has reached the server before the network changes.
        compose.settle { api.latest.get() == 1 }
        // The network changes while the first request is out; that request then fails.
        c.repository.onConnectivityChanged(Connectivity.ONLINE)
        api.dropFirst!!.countDown()
        waitForTile("Snow depth 32.0 inches")
        // Exactly two requests: the dropped first one and the one made after the reconnection.
        assertEquals(2, api.latest.get())
    }

    @Test
    fun startsFreshWhenTheTilesFileIsUnreadable() {
        // mkdirs is needed because writeText does not create missing parent directories.
        File(app.filesDir, "snotex").mkdirs()
        File(app.filesDir, "snotex/compare_slots.v1.json").writeText("{ not json")
        // given loads the compare repository, which now meets the corrupt tiles file.
        given()
        showCompare()
        compose.waitForText("Your Compare tiles couldn't be read")
        compose.onNodeWithText("Start fresh").performClick()
        // After Start fresh, every tile up to Tile 4 is empty.
        waitForTile("Tile 4, empty")
        compose.onNodeWithText("Your Compare tiles couldn't be read").assertDoesNotExist()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.assertContentDescription(vararg parts: String) {
        // ContentDescription holds a list of strings; joining them lets each expected part be
        // found as a substring of the whole.
        val spoken = fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription].joinToString()
        parts.forEach { assert(it in spoken) { "\"$it\" not in \"$spoken\"" } }
    }

    private companion object {
        val SUMMIT = Station("1050:CO:SNTL", "Berthoud Summit", "CO", 11300.0, 39.80, -105.78, "SNTL", null)
        val JONES = Station("970:CO:SNTL", "Jones Pass", "CO", 10400.0, 39.87, -105.75, "SNTL", null)
        val WINTER_PARK = Resort("winter-park", "Winter Park", state = "CO", latitude = 39.87, longitude = -105.76)
        val STATION_TILE = ComparePlace(PlaceType.STATION, SUMMIT.id)
        val RESORT_TILE = ComparePlace(PlaceType.RESORT, WINTER_PARK.id)
    }
}

/**
 * The snow API for [stations]: the catalog, the latest readings (812.8 mm depth, 254 mm SWE, -5 °C)
 * and ten days of depth history. [dropFirst], when set, holds the first latest-readings request
 * until it is counted down and then drops the connection.
 */
internal class SnowApi(private vararg val stations: Station) : Dispatcher() {
    val latest = AtomicInteger()
    @Volatile var dropFirst: CountDownLatch? = null

    override fun dispatch(request: RecordedRequest): MockResponse {
        // The catalog path, /v1/snotel/stations, has three segments. Any longer path has the
        // dashed station id as its fourth segment and the route after it.
        val parts = request.requestUrl!!.pathSegments
        if (parts.size == 3) return json("""{"stations":[${stations.joinToString(",") { dto(it) }}]}""")
        // Ids are compared with colons turned into dashes, so 1050:CO:SNTL matches 1050-CO-SNTL;
        // first throws if no station matches.
        val station = stations.first { it.id.replace(':', '-') == parts[3] }
        val today = LocalDate.now()
        return when (parts.drop(4)) {
            listOf("latest") -> {
                // getAndIncrement counts every latest request. Only the one that found the count
                // at 0 takes the latch, so all later requests answer at once.
                val hold = dropFirst.takeIf { latest.getAndIncrement() == 0 }
                if (hold != null) {
                    hold.await(5, TimeUnit.SECONDS)
                    // After the wait the connection is closed instead of answered, so that request
                    // fails on the client side.
                    return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                }
                // Every reading is dated today and stamped with the current time, with nanoseconds
                // dropped.
                val at = """"date":"$today","observedAt":"${OffsetDateTime.now().withNano(0)}","source":"hourly""""
                json(
                    """{"station":${dto(station)},"snowDepth":{"value":812.8,"unit":"mm",$at},""" +
                        """"swe":{"value":254.0,"unit":"mm",$at},"temperature":{"value":-5.0,"unit":"degC",$at}}""",
                )
            }
            // Ten daily depths end today: nine days ago is 720 mm, and each day adds 10 mm,
            // reaching 810 mm today.
            listOf("observations") -> json(
                """{"stationId":"${parts[3]}","unit":"mm","observations":[""" +
                    (0..9).joinToString(",") { """{"date":"${today.minusDays(9L - it)}","value":${720 + it * 10}.0}""" } + "]}",
            )
            else -> MockResponse().setResponseCode(404).setBody("""{"error":"route_not_found"}""")
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Writes the id with dashes and leaves out elevation and timezone.
     */
    private fun dto(s: Station) =
        """{"stationId":"${s.id.replace(':', '-')}","name":"${s.name}","stateCode":"${s.state}",""" +
            """"latitude":${s.latitude},"longitude":${s.longitude},"network":"${s.network}"}"""
}
