/*
 * Tests DashboardScreen with the real station and resort view models over the app container,
 * inside an actual activity so lifecycle changes can be simulated. FakeWeatherServer gets a custom
 * clock whose slow flag delays every time read, which keeps a refresh running long enough for the
 * spinner to be caught. Helpers save stations, build groups, corrupt stored files and count server
 * requests per path. Every wait goes through waitFor, which also advances the main looper and
 * dumps the semantics tree when it times out. Tests cover card content, when refreshes happen,
 * group filters and empty states, swipe removal with undo, resorts and navigation callbacks.
 */
package com.selvilix.snotex.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.AppContainer
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.data.CompareAssign
import com.selvilix.snotex.data.NameEdit
import com.selvilix.snotex.domain.Connectivity
import com.selvilix.snotex.domain.DashboardFilter
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Dashboard with its real ViewModels over the app's container; snow data and NWS from FakeWeatherServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class DashboardScreenTest {
    /**
     * An activity-backed rule rather than createComposeRule, so activityRule.scenario is available
     * for the lifecycle steps in the refresh test.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /** While set, the server answers a second late, so a refresh stays visible. */
    @Volatile private var slow = false
    private val clock = object : Clock() {
        // Each read of the clock sleeps a full second while slow is set; otherwise it returns real
        // time in the system zone.
        override fun instant(): Instant = Instant.now().also { if (slow) Thread.sleep(1_000) }
        override fun getZone(): ZoneId = ZoneId.systemDefault()
        // withZone ignores the zone it is given and returns the same clock.
        override fun withZone(zone: ZoneId) = this
    }
    @get:Rule val server = FakeWeatherServer(clock)

    /**
     * Every test station is in CO at 11000 with the Denver zone, so only id, name and position
     * differ between them.
     */
    private fun station(id: String, name: String, lat: Double, lon: Double) =
        Station(id, name, "CO", 11000.0, lat, lon, "SNTL", "America/Denver")
    private val berthoud = station("1050:CO:SNTL", "Berthoud Summit", 39.80, -105.78)
    private val joeWright = station("663:CO:SNTL", "Joe Wright", 40.53, -105.89)
    private val dryGulch = station("1000:CO:SNTL", "Dry Gulch", 39.60, -105.90)
    private val resort = Resort("winter-park", "Winter Park", state = "CO", latitude = 39.79, longitude = -105.77)
    private val opened = mutableListOf<String>()
    private lateinit var container: AppContainer

    @Before fun setUp() {
        // Set before the container is read, so the app's clients reach the fake server.
        System.setProperty("snotex.snowApiUrl", server.url)
        System.setProperty("snotex.nwsApiUrl", server.url)
        container = ApplicationProvider.getApplicationContext<SnoTeXApplication>().container
    }

    /**
     * Both view models use container.dashboardGroupFilter, so a group selection is held in one
     * shared place.
     */
    private fun showDashboard() {
        val stations = DashboardViewModel(
            repository = container.repository,
            clock = container.clock,
            groupFilter = container.dashboardGroupFilter,
            removals = container.stationRemovals,
            forecasts = container.forecasts,
        )
        val resorts = ResortsDashboardViewModel(container.resortSources, container.clock, container.dashboardGroupFilter)
        compose.setContent {
            DashboardScreen(
                viewModel = stations,
                resortsViewModel = resorts,
                onAddStations = { opened += "add-station" },
                onOpenStation = { opened += "station:$it" },
                onAddResorts = { opened += "add-resort" },
                onOpenResort = { opened += "resort:$it" },
            )
        }
    }

    /** Waits for [condition], letting the main looper's delayed work (the forecast debounce) run meanwhile. */
    private fun waitFor(condition: () -> Boolean) = try {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    } catch (e: Throwable) {
        // Dumping the semantics tree before rethrowing shows what was on screen when a wait ran
        // out.
        println(compose.onRoot().printToString(100))
        throw e
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun spinning() =
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The request path uses the dashed form of the station id.
     */
    private fun latest(station: Station) = server.requestCount("/v1/snotel/stations/${station.id.replace(':', '-')}/latest")

    private fun saved(vararg stations: Station) = runBlocking { stations.forEach { container.repository.add(it) } }

    /**
     * Creates the group and adds each member as a STATION by id, then returns the new group's id.
     */
    private fun group(name: String, vararg members: Station): String = runBlocking {
        container.groups.loadIfNeeded()
        val id = (container.groups.createGroup(name) as NameEdit.Saved).groupId
        members.forEach { container.groups.setMember(id, PlaceType.STATION, it.id, true) }
        id
    }

    private fun pull() {
        // Scrolling to the first item means the downward swipe starts at the top of the list,
        // where it can pull to refresh instead of scrolling.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top, endY = bottom, durationMillis = 500) }
    }

    /**
     * mkdirs on the parent is needed because writeText does not create missing directories.
     */
    private fun unreadable(file: String) =
        File(ApplicationProvider.getApplicationContext<SnoTeXApplication>().filesDir, "snotex/$file")
            .apply { parentFile!!.mkdirs() }.writeText("not json")

    @Test fun savedStationCardShowsItsReadingsAndTheForecastOfTheVisibleRow() {
        saved(berthoud)
        showDashboard()
        waitFor { shown("NWS forecast: Snow Showers") }
        compose.onNodeWithText("Berthoud Summit").assertExists()
        compose.onNodeWithText("CO").assertExists()
        compose.onNodeWithText("32\" snow", substring = true).assertExists()
        compose.onNodeWithText("Temperature 20", substring = true).assertExists()
        compose.onNodeWithText("Observed", substring = true).assertExists()
        // The forecast lookup happens once, at the station's coordinates, with 39.80 written as
        // 39.8.
        assertEquals(1, server.requestCount("/points/39.8,-105.78"))
    }

    @Test fun refreshesOnFirstShowEachStartAndReconnectionAndPullForcesItWithTheSpinner() {
        saved(berthoud)
        showDashboard()
        // The first show makes one latest request and reports the refresh done.
        waitFor { latest(berthoud) == 1 && shown("Up to date", substring = true) }
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        // A station saved after the first refresh is due: the next start fetches it, and the row
        // it updates stays where it was, so the list stays at its top.
        saved(joeWright)
        // Moving to CREATED and back to RESUMED stands for the app being stopped and started
        // again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { latest(joeWright) == 1 && shown("Joe Wright") }
        compose.onNodeWithText("Up to date", substring = true).assertIsDisplayed()
        // The same on a reconnection.
        saved(dryGulch)
        container.repository.onConnectivityChanged(Connectivity.OFFLINE)
        container.repository.onConnectivityChanged(Connectivity.ONLINE)
        // Waits until the reconnection refresh has fetched Dry Gulch and the spinner has gone.
        waitFor { latest(dryGulch) == 1 && !spinning() }
        // Fresh stations are left alone by those; a pull forces them and shows the spinner.
        assertEquals(1, latest(berthoud))
        // With slow set, the forced refresh takes seconds, so spinning() has time to see it.
        slow = true
        pull()
        waitFor { spinning() }
        waitFor { latest(berthoud) == 2 }
        slow = false
    }

    @Test fun groupFilterNarrowsTheListIsRememberedAndFallsBackToAllWhenTheGroupGoes() {
        saved(berthoud, joeWright)
        val id = group("Front Range", berthoud)
        showDashboard()
        waitFor { shown("Front Range") && shown("Joe Wright") }
        compose.onNodeWithText("Front Range").performClick()
        waitFor { !shown("Joe Wright") }
        compose.onNodeWithText("Berthoud Summit").assertExists()
        // The choice is also stored: loading dashboardFilter returns the group.
        waitFor { runBlocking { container.dashboardFilter.load() } == DashboardFilter.Group(id) }
        runBlocking { container.groups.deleteGroup(id) }
        waitFor { shown("Joe Wright") && !shown("Front Range") }
        // Once the group is deleted, the live selection falls back to All.
        assertEquals(DashboardFilter.All, container.dashboardGroupFilter.selection.value)
    }

    @Test fun emptyGroupAndEverythingGroupedShowTheirEmptyStatesWithShowAll() {
        saved(berthoud)
        group("Front Range", berthoud)
        // Summit County is created with no members, so selecting it gives the empty group state.
        group("Summit County")
        showDashboard()
        waitFor { shown("Summit County") }
        compose.onNodeWithText("Summit County").performClick()
        waitFor { shown("Nothing in this group yet") }
        compose.onNodeWithText("Show all").performClick()
        waitFor { shown("Berthoud Summit") }
        // Ungrouped lists stations in no group; Berthoud is in Front Range, so nothing is left to
        // show.
        compose.onNodeWithText("Ungrouped").performClick()
        waitFor { shown("Every station is in a group") }
        assertTrue(!shown("Berthoud Summit"))
        compose.onNodeWithText("Show all").performClick()
        waitFor { shown("Berthoud Summit") }
    }

    @Test fun removingBySwipeOffersUndoThatRestoresGroupsAndCompareAndTheMenuAsksFirst() {
        saved(berthoud)
        group("Front Range", berthoud)
        // Read only for whatever its getter does; the value is discarded.
        container.stationRemovals
        runBlocking {
            container.compare.loadIfNeeded()
            // Puts Berthoud in compare slot 0, so the removal can be seen to clear it and Undo to
            // put it back.
            assertEquals(CompareAssign.Assigned, container.compare.assign(0, berthoud.id))
        }
        showDashboard()
        waitFor { shown("Berthoud Summit") }
        // A swipe reveals Remove, which removes at once and offers Undo.
        val remove = "Remove Berthoud Summit from Dashboard"
        // Swiped once the first refresh has settled, so the row isn't moving under the finger; a swipe
        // the list took as a scroll is made again.
        waitFor { shown("Up to date", substring = true) && !container.repository.state.value.isRefreshing }
        // Up to three swipes. Each one runs only while the Remove action has not appeared, then
        // lets delayed work run and the UI settle before the next check.
        repeat(3) {
            if (compose.onAllNodesWithContentDescription(remove).fetchSemanticsNodes().isEmpty()) {
                compose.onNode(hasText("Berthoud Summit")).performTouchInput { swipeLeft(durationMillis = 600) }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                compose.waitForIdle()
            }
        }
        compose.onNodeWithContentDescription(remove).performClick()
        waitFor { shown("Removed Berthoud Summit") }
        assertTrue(container.repository.state.value.entries.isEmpty())
        // Removal also drops the station's group memberships and empties its compare slot.
        assertTrue(container.groups.state.value.data.membershipsOf(PlaceType.STATION, berthoud.id).isEmpty())
        assertEquals(null, container.compare.state.value.slots.stationIds[0])
        compose.onNodeWithText("Undo").performClick()
        waitFor { shown("Berthoud Summit") && container.compare.state.value.slots.stationIds[0] == berthoud.id }
        assertTrue(container.groups.state.value.data.membershipsOf(PlaceType.STATION, berthoud.id).isNotEmpty())
        // Undo restores the row without a message saying it is back.
        assertTrue(!shown("is back", substring = true))
        // The menu asks first.
        compose.onNodeWithContentDescription("More options for Berthoud Summit").performClick()
        // The menu path goes through a confirmation dialog, unlike the swipe.
        compose.onNodeWithText("Remove from Dashboard").performClick()
        compose.onNodeWithText("Remove Berthoud Summit?").assertExists()
        compose.onNodeWithText("Remove").performClick()
        waitFor { !shown("Berthoud Summit") }
        assertTrue(container.repository.state.value.entries.isEmpty())
    }

    @Test fun savedResortShowsNearestStationForecastAndOfflineNoteAndPullRefreshesIt() {
        runBlocking { container.resorts.add(resort) }
        showDashboard()
        compose.onNodeWithText("Resorts").performClick()
        // The resort card shows its nearest station's name and a forecast; both must appear before
        // the other checks.
        waitFor { shown("Nearby SNOTEL: Berthoud Summit", substring = true) && shown("NWS forecast: 20", substring = true) }
        compose.onNodeWithText("Winter Park").assertExists()
        compose.onNodeWithText("32.0 in deep", substring = true).assertExists()
        container.repository.onConnectivityChanged(Connectivity.OFFLINE)
        // Going offline changes the card's note to the saved offline wording.
        waitFor { shown("saved (offline)", substring = true) }
        container.repository.onConnectivityChanged(Connectivity.ONLINE)
        // The gridpoint request count is taken before the pull, so the check only needs the pull
        // to add at least one.
        val forecasts = server.requestCount("/gridpoints/")
        pull()
        waitFor { server.requestCount("/gridpoints/") > forecasts }
    }

    @Test fun removingAResortAsksFirstAndAnUnreadableListCanStartFresh() {
        // The resorts file is corrupted before the screen is shown.
        unreadable("saved_resorts.v1.json")
        showDashboard()
        compose.onNodeWithText("Resorts").performClick()
        waitFor { shown("Saved resorts can't be read") }
        // Start fresh leaves an empty resort list, which the empty state then confirms.
        compose.onNodeWithText("Start fresh").performClick()
        waitFor { shown("No resorts yet") }
        // A resort added through the repository appears on the running screen.
        runBlocking { container.resorts.add(resort) }
        waitFor { shown("Winter Park") }
        compose.onNodeWithContentDescription("More actions for Winter Park").performClick()
        compose.onNodeWithText("Remove resort").performClick()
        compose.onNodeWithText("Remove Winter Park?").assertExists()
        compose.onNodeWithText("Remove").performClick()
        waitFor { shown("No resorts yet") }
        assertTrue(container.resorts.state.value.resorts.isEmpty())
    }

    @Test fun statusBadgeAddButtonsAndCardsLeadToTheirPlaces() {
        saved(berthoud)
        runBlocking { container.resorts.add(resort) }
        showDashboard()
        waitFor { shown("Up to date", substring = true) }
        compose.onNodeWithText("Berthoud Summit").performClick()
        // The add buttons' label is found only in the unmerged tree, so the lookup must use it.
        compose.onNodeWithText("Add station", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Resorts").performClick()
        waitFor { shown("Winter Park") }
        compose.onNodeWithText("Winter Park").performClick()
        compose.onNodeWithText("Add resort", useUnmergedTree = true).performClick()
        // The callbacks ran in click order, so the list must match that order exactly.
        assertEquals(listOf("station:${berthoud.id}", "add-station", "resort:winter-park", "add-resort"), opened)
    }

    @Test fun unreadableSavedStationsShowTheWarningInsteadOfTheEmptyState() {
        unreadable("saved_stations.v1.json")
        showDashboard()
        // A corrupt stations file must show its warning instead of the empty state.
        waitFor { shown("Saved stations can't be read") }
        assertTrue(!shown("No stations yet"))
    }
}
