/*
 * Tests AddStationScreen against a MockWebServer that serves a station catalog. System properties
 * point the app at that server before the container is read. The dispatcher reads two volatile
 * values, status and hold, so a test can switch the catalog between success and failure, or hold a
 * request open while the screen is showing. Tests cover a failing first load and Retry, a failed
 * refresh over a cached list, unreachable and offline wording, the updating banner, search and
 * state filter, and featured regions. Others add a station and remove it on the Dashboard, or add
 * it into a group.
 */
package com.selvilix.snotex.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.AppContainer
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.data.GroupStationAdder
import com.selvilix.snotex.data.NameEdit
import com.selvilix.snotex.data.PlaceRemovalVerifier
import com.selvilix.snotex.domain.Connectivity
import com.selvilix.snotex.domain.PlaceType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import com.selvilix.snotex.testing.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AddStationScreenTest {
    @get:Rule val compose = createComposeRule()

    private val server = MockWebServer()
    /** Status the catalog answers with; 200 serves [CATALOG]. */
    @Volatile private var status = 200
    /** When set, the catalog request waits for it. */
    @Volatile private var hold: CountDownLatch? = null
    /**
     * lateinit because it is read only in setUp, after the service URLs have been set.
     */
    private lateinit var container: AppContainer

    @Before fun setUp() {
        // The dispatcher runs on the server's own thread, which is why status and hold are
        // volatile.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the catalog route is served; every other request gets 404.
                if (request.path != "/v1/snotel/stations") return MockResponse().setResponseCode(404)
                // The wait is capped at ten seconds so an uncounted latch cannot hang the server
                // thread; a latch already at zero lets each later request through at once.
                hold?.await(10, TimeUnit.SECONDS)
                return if (status == 200) MockResponse().setBody(CATALOG) else MockResponse().setResponseCode(status)
            }
        }
        server.start()
        // The snow and NWS services both point at the same server root, so every request the app
        // makes reaches this dispatcher.
        System.setProperty("snotex.snowApiUrl", server.url("/").toString())
        System.setProperty("snotex.nwsApiUrl", server.url("/").toString())
        container = ApplicationProvider.getApplicationContext<SnoTeXApplication>().container
    }

    @After fun tearDown() = server.shutdown()

    /**
     * With no target the screen adds to the Dashboard; an AddToGroup target puts it in group mode.
     */
    private fun model(target: AddToGroup? = null) = AddStationViewModel(
        container.repository,
        container.featuredGroups,
        target,
        scopePreference = container.catalogScope,
        verifyRemoval = PlaceRemovalVerifier(container.groups, container.compare)::isClean,
    )

    private fun show(model: AddStationViewModel, onDone: () -> Unit = {}) =
        compose.setContent { AddStationScreen(viewModel = model, onDone = onDone) }

    /**
     * With substring set, a test can wait on the start of a longer message.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun catalogFailsWithRetryThenLoadsThenTurnsStale() {
        // A 503 makes the very first catalog load fail, before any list is cached.
        status = 503
        val model = model()
        show(model)
        waitFor("Couldn't load the station list. Try again in a moment.")
        status = 200
        compose.onNodeWithText("Retry").performClick()
        // The count is 3 of the four catalog entries, for the reason given in
        // browsesFeaturedRegionsThenAllStations.
        waitFor("All stations (3)")
        // A refresh that fails keeps the cached list and says it is stale.
        status = 503
        // Calls retry on the model directly rather than through a button.
        model.retry()
        waitFor("Couldn't update the station list", substring = true)
        compose.onNodeWithText("All stations (3)").assertExists()
    }

    @Test fun unreachableServiceWordingTurnsToOfflineWording() {
        // Shutting the server down before the screen appears makes requests fail to connect,
        // unlike the 503 above, which the server does answer.
        server.shutdown()
        show(model())
        waitFor("SnoTeX couldn't reach its data service", substring = true)
        // Only the connectivity signal changes here; the wording must switch without a new
        // request.
        container.repository.onConnectivityChanged(Connectivity.OFFLINE)
        waitFor("You're offline", substring = true)
    }

    @Test fun refreshKeepsTheCachedListWithTheUpdatingBanner() {
        val model = model()
        show(model)
        waitFor("All stations (3)")
        val latch = CountDownLatch(1)
        // The latch holds the refresh request open, so the banner stays on screen long enough to
        // be seen.
        hold = latch
        model.retry()
        waitFor("Updating the station list…")
        // Counting down lets the catalog response through; after that the banner must go away.
        latch.countDown()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Updating the station list…").fetchSemanticsNodes().isEmpty()
        }
    }

    @Test fun searchesByNameOrCodeAndFiltersByState() {
        val model = model()
        show(model)
        waitFor("All stations (3)")
        // UT leaves Lone Cedar Ridge as the only Utah station in CATALOG.
        compose.onNodeWithText("UT").performClick()
        // Lone Cedar Ridge may show under its region before the list is filtered.
        compose.until {
            compose.onAllNodesWithText("Ptarmigan Gulch").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Lone Cedar Ridge").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("All states").performClick()
        waitFor("Ptarmigan Gulch")
        // 1243 is part of Silver Fork Divide's stationId, not its name, so this checks matching by
        // code.
        compose.onNodeWithText("Search by name or code").performTextInput("1243")
        // Reads the ui state rather than the screen, so the check does not depend on how the list
        // is laid out.
        compose.until { model.ui.value.stations.map { it.name } == listOf("Silver Fork Divide") }
        // The lower-case "ptarm" must still find Ptarmigan Gulch.
        model.onQueryChange("ptarm")
        compose.until { model.ui.value.stations.map { it.name } == listOf("Ptarmigan Gulch") }
    }

    @Test fun browsesFeaturedRegionsThenAllStations() {
        show(model())
        waitFor("Colorado Rockies")
        compose.onNodeWithText("Wasatch and Idaho").assertExists()
        // A region none of whose stations is in the catalog is left out.
        assertEquals(0, compose.onAllNodesWithText("Cascades and Sierra").fetchSemanticsNodes().size)
        // The MSNT station is outside the default SNOTEL-only scope.
        compose.onNodeWithText("All stations (3)").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Kootenai Lookout").fetchSemanticsNodes().size)
    }

    @Test fun addsAStationThenRemovesItThroughTheDialog() {
        val model = model()
        show(model)
        waitFor("All stations (3)")
        model.onQueryChange("Lone")
        // isBrowsing false means the search results are showing instead of featured regions, so
        // the single Add belongs to Lone Cedar Ridge.
        compose.until { model.ui.value.stations.size == 1 && !model.ui.value.isBrowsing }
        compose.onNodeWithText("Add").performClick()
        waitFor("Added")
        // The saved id uses colons where the catalog uses dashes: 904-UT-SNTL becomes 904:UT:SNTL.
        assertEquals(listOf("904:UT:SNTL"), container.repository.state.value.entries.map { it.station.id })
        compose.onNodeWithText("Remove").performClick()
        waitFor("Remove place?")
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Lone Cedar Ridge removed from your Dashboard.")
        assertTrue(container.repository.state.value.entries.isEmpty())
        // After removal the row offers Add again.
        compose.onNodeWithText("Add").assertExists()
    }

    @Test fun addsIntoAGroupAndClosesWhenTheGroupIsDeleted() {
        // The group is created before the UI; the cast throws if createGroup does not return
        // NameEdit.Saved.
        val groupId = runBlocking { container.groups.loadIfNeeded(); container.groups.createGroup("Spring trip") as NameEdit.Saved }.groupId
        val target = AddToGroup(GroupStationAdder(container.repository, container.groups), container.groups, groupId)
        val model = model(target)
        var closed = false
        // The trailing lambda is onDone, which only sets closed.
        show(model) { closed = true }
        waitFor("Add to Spring trip")
        model.onQueryChange("Silver")
        compose.until { model.ui.value.stations.size == 1 && !model.ui.value.isBrowsing }
        compose.onNodeWithText("Add").performClick()
        waitFor("In group")
        // Uses membership rather than equality, since only this station's presence in the group
        // matters.
        assertTrue("1243:CO:SNTL" in container.groups.state.value.data.placeIdsIn(groupId, PlaceType.STATION))
        // Group mode offers no removal.
        assertEquals(0, compose.onAllNodesWithText("Remove").fetchSemanticsNodes().size)
        runBlocking { container.groups.deleteGroup(groupId) }
        // Deleting the group must make the screen call onDone on its own.
        compose.until { closed }
    }

    private companion object {
        /**
         * Four stations across CO, UT and MT: three on the SNTL network and one on MSNT. The
         * counts of 3, the UT filter and the code search all rely on this mix.
         */
        val CATALOG = """{"stations":[
            {"stationId":"1187-CO-SNTL","name":"Ptarmigan Gulch","stateCode":"CO","elevationMeters":3390,"latitude":39.64,"longitude":-105.91,"network":"SNTL","timezone":"America/Denver"},
            {"stationId":"1243-CO-SNTL","name":"Silver Fork Divide","stateCode":"CO","elevationMeters":3215,"latitude":37.89,"longitude":-107.68,"network":"SNTL","timezone":"America/Denver"},
            {"stationId":"904-UT-SNTL","name":"Lone Cedar Ridge","stateCode":"UT","elevationMeters":2810,"latitude":40.61,"longitude":-111.55,"network":"SNTL","timezone":"America/Denver"},
            {"stationId":"1402-MT-MSNT","name":"Kootenai Lookout","stateCode":"MT","elevationMeters":1960,"latitude":48.44,"longitude":-115.61,"network":"MSNT","timezone":"America/Denver"}
        ]}"""
    }
}
