/*
 * Exercises the groups list, the group detail screen and the place chooser against the real
 * application container. Both remote services point at a MockWebServer that answers every request
 * with 404 and records its path. Each test seeds stations, resorts and groups through the same
 * container objects the screens use, renders one screen with a GroupsViewModel, clicks by text or
 * content description, and then waits on the stored groups state. Those writes hop between the
 * main looper and IO threads, so await drains the main looper on each poll. The recorded paths let
 * a test check that an open group fetched its stations.
 */
package com.selvilix.snotex.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.AppContainer
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.data.NameEdit
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.Station
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GroupsScreensTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The dispatcher answers every request with 404, so no screen ever gets network data and the
     * tests depend only on seeded local state.
     */
    private val server = MockWebServer()
    /**
     * A thread-safe list, because the server records paths on its own threads while the test
     * thread reads them.
     */
    private val requested = CopyOnWriteArrayList<String>()
    /**
     * Assigned in setUp, after the service URLs are set, rather than when the instance is built.
     */
    private lateinit var app: SnoTeXApplication
    /**
     * Read through the getter on each use instead of being captured once.
     */
    private val container: AppContainer get() = app.container

    /**
     * Two stations in one state. Only the first is put into a group by the detail tests, so the
     * second must stay off the detail screen.
     */
    private val berthoud = Station("1050:CO:SNTL", "Berthoud Summit", "CO", 11300.0, 39.8, -105.78, "SNTL", "America/Denver")
    private val loveland = Station("602:CO:SNTL", "Loveland Basin", "CO", 11400.0, 39.67, -105.9, "SNTL", "America/Denver")
    private val palisades = Resort("palisades", "Palisades Tahoe", state = "CA")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested += request.path.orEmpty()
                return MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // trimEnd drops the trailing slash, leaving a bare base to which request paths such as
        // /v1/... are appended.
        val url = server.url("/").toString().trimEnd('/')
        // Both services share the one mock server; tearDown clears the properties so later tests
        // don't inherit them.
        System.setProperty("snotex.snowApiUrl", url)
        System.setProperty("snotex.nwsApiUrl", url)
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("snotex.snowApiUrl")
        System.clearProperty("snotex.nwsApiUrl")
    }

    /**
     * Builds a new view model on each call; a test that must call the model directly keeps one
     * instance instead.
     */
    private fun model() = GroupsViewModel(container.repository, container.groups, container.resorts, container.clock)

    /** Saves [stations] and [resorts] and makes a group for each name; returns the group ids. */
    private fun seed(stations: List<Station>, resorts: List<Resort>, vararg groups: String): List<String> = runBlocking {
        // runBlocking finishes all seeding before any screen is set.
        stations.forEach { container.repository.add(it) }
        resorts.forEach { container.resorts.add(it) }
        // Groups are loaded before createGroup, so creation works on loaded state.
        container.groups.loadIfNeeded()
        // The cast throws when a name is refused, so a bad seed fails at once instead of yielding
        // a missing id.
        groups.map { (container.groups.createGroup(it) as NameEdit.Saved).groupId }
    }

    /**
     * Reads membership from the current groups state without waiting, so callers wrap it in await
     * when a write is still pending.
     */
    private fun member(groupId: String, type: PlaceType, id: String) =
        container.groups.state.value.data.isMember(groupId, type, id)

    /** Waits for writes that hop between the main looper and IO threads. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // The paused main looper is drained on every poll so posted work can run while waitUntil
        // waits up to 20 seconds.
        ShadowLooper.idleMainLooper()
        condition()
    }

    private fun waitForText(text: String) = await {
        // hasText matches the whole text here, so a longer label with the same start does not
        // count.
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun listShowsGroupsWithCountsAndTheHint() {
        // Destructuring keeps only the first id; the second group stays empty.
        val (tahoe, _) = seed(listOf(berthoud), listOf(palisades), "Tahoe", "Weekend")
        runBlocking {
            container.groups.setMember(tahoe, PlaceType.STATION, berthoud.id, true)
            container.groups.setMember(tahoe, PlaceType.RESORT, palisades.id, true)
        }
        compose.setContent { GroupsScreen(model(), onOpenGroup = {}, onChoosePlaces = {}) }
        waitForText("Tahoe")
        // Tahoe, with one station and one resort, gets the singular count line, while the empty
        // group shows No stations.
        compose.onNodeWithText("1 station • 1 resort").assertExists()
        compose.onNodeWithText("No stations").assertExists()
        compose.onNodeWithText("A place can be in", substring = true).assertExists()
        // Edit shows only when groups exist, in contrast with the empty state below.
        compose.onNodeWithText("Edit").assertExists()
    }

    @Test
    fun noGroupsShowsTheEmptyStateAndItsCreateButtonOpensTheDialog() {
        // Seeding nothing still loads groups, so the screen shows a loaded but empty list.
        seed(emptyList(), emptyList())
        compose.setContent { GroupsScreen(model(), onOpenGroup = {}, onChoosePlaces = {}) }
        waitForText("No groups yet")
        // With no groups there is nothing to edit, so the Edit action is hidden.
        compose.onNodeWithText("Edit").assertDoesNotExist()
        compose.onNodeWithText("Create a group").performClick()
        compose.onNodeWithText("New group").assertExists()
    }

    @Test
    fun createGroupChecksTheNameThenLandsInItsChooser() {
        // The existing Tahoe group gives the duplicate-name check something to hit.
        seed(emptyList(), emptyList(), "Tahoe")
        var chosen: String? = null
        compose.setContent { GroupsScreen(model(), onOpenGroup = {}, onChoosePlaces = { chosen = it }) }
        waitForText("+ New group")
        compose.onNodeWithText("+ New group").performClick()
        // An empty name is refused with its own message and the dialog stays open.
        compose.onNodeWithText("Create").performClick()
        waitForText("Enter a group name.")
        // " tahoe " still counts as a duplicate of Tahoe, so names are compared without the
        // surrounding spaces and without regard to case.
        compose.onNodeWithText("Group name").performTextInput(" tahoe ")
        compose.onNodeWithText("Create").performClick()
        waitForText("You already have a group with that name.")
        compose.onNodeWithText("Group name").performTextClearance()
        compose.onNodeWithText("Group name").performTextInput("Weekend")
        compose.onNodeWithText("Create").performClick()
        // A valid name closes the dialog and passes the new group's id to onChoosePlaces.
        await { chosen != null }
        val created = container.groups.state.value.data.groups.single { it.name == "Weekend" }
        assertEquals(created.id, chosen)
        compose.onNodeWithText("New group").assertDoesNotExist()
    }

    @Test
    fun renameReorderAndDeleteAfterConfirm() {
        val (alpine, backcountry) = seed(emptyList(), emptyList(), "Alpine", "Backcountry")
        compose.setContent { GroupsScreen(model(), onOpenGroup = {}, onChoosePlaces = {}) }
        waitForText("Alpine")

        compose.onNodeWithText("Edit").performClick()
        // The first group cannot move up, so its up button is disabled.
        compose.onNodeWithContentDescription("Move Alpine up").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Move Alpine down").performClick()
        // The new order is checked in the stored state, not only on screen.
        await { container.groups.state.value.data.groups.map { it.id } == listOf(backcountry, alpine) }
        compose.onNodeWithText("Done").performClick()

        compose.onNodeWithContentDescription("More actions for Alpine").performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithText("Group name").performTextClearance()
        compose.onNodeWithText("Group name").performTextInput("Resorts")
        compose.onNodeWithText("Save").performClick()
        await { container.groups.state.value.data.group(alpine)?.name == "Resorts" }
        waitForText("Resorts")

        compose.onNodeWithContentDescription("More actions for Backcountry").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Cancel leaves the group in place; waitForIdle lets the dismissal settle before the
        // check.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertTrue(container.groups.state.value.data.group(backcountry) != null)
        compose.onNodeWithContentDescription("More actions for Backcountry").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete Backcountry?").assertExists()
        // Exact-text matching skips the "Delete Backcountry?" title, which leaves only the confirm
        // button. The closed menu no longer shows its own Delete.
        compose.onNodeWithText("Delete").performClick()
        await { container.groups.state.value.data.group(backcountry) == null }
        compose.onNodeWithText("Backcountry").assertDoesNotExist()
    }

    @Test
    fun groupDetailShowsItsPlacesOpensThemAndRefreshes() {
        // Loveland is saved but not in Tahoe, so it must not appear on the detail screen.
        val (tahoe) = seed(listOf(berthoud, loveland), listOf(palisades), "Tahoe")
        runBlocking {
            container.groups.setMember(tahoe, PlaceType.STATION, berthoud.id, true)
            container.groups.setMember(tahoe, PlaceType.RESORT, palisades.id, true)
        }
        val opened = mutableListOf<String>()
        compose.setContent {
            GroupDetailScreen(
                model(), tahoe, onBack = {},
                onOpenStation = { opened += "station $it" },
                onOpenResort = { opened += "resort $it" },
                onAddStation = { opened += "add station $it" },
                onAddResort = { opened += "add resort $it" },
                onAddFromExisting = { opened += "choose $it" },
            )
        }
        waitForText("Berthoud Summit")
        compose.onNodeWithText("Loveland Basin").assertDoesNotExist()
        compose.onNodeWithText("Berthoud Summit").performClick()
        compose.onNodeWithText("Palisades Tahoe").performClick()
        compose.onNodeWithText("Add station").performScrollTo().performClick()
        compose.onNodeWithText("Add resort").performScrollTo().performClick()
        compose.onNodeWithText("Choose places").performScrollTo().performClick()
        // Open callbacks get the station or resort id, while the add and choose callbacks get the
        // group id. The refresh path below writes the station id with its colons turned into
        // dashes, so 1050:CO:SNTL becomes 1050-CO-SNTL.
        assertEquals(
            listOf("station ${berthoud.id}", "resort palisades", "add station $tahoe", "add resort $tahoe", "choose $tahoe"),
            opened,
        )
        // Shown, the group refreshes its stations from the snow service.
        await { requested.any { it.startsWith("/v1/snotel/stations/1050-CO-SNTL/latest") } }
    }

    @Test
    fun removeStationWithUndoAndRemoveResort() {
        val (tahoe) = seed(listOf(berthoud), listOf(palisades), "Tahoe")
        runBlocking {
            container.groups.setMember(tahoe, PlaceType.STATION, berthoud.id, true)
            container.groups.setMember(tahoe, PlaceType.RESORT, palisades.id, true)
        }
        // The callbacks are passed by position, and all six do nothing.
        compose.setContent { GroupDetailScreen(model(), tahoe, {}, {}, {}, {}, {}, {}) }
        waitForText("Berthoud Summit")

        // Station rows use "More options" as their menu description, while resort rows use "More
        // actions".
        compose.onNodeWithContentDescription("More options for Berthoud Summit").performClick()
        compose.onNodeWithText("Remove from group").performClick()
        waitForText("Removed Berthoud Summit from Tahoe")
        // Removal takes effect at once, before Undo is offered or used.
        assertFalse(member(tahoe, PlaceType.STATION, berthoud.id))
        // Undo puts the station back into the group.
        compose.onNodeWithText("Undo").performClick()
        await { member(tahoe, PlaceType.STATION, berthoud.id) }
        waitForText("Berthoud Summit")
        // Taken out of the group only: the station stays saved.
        assertTrue(container.repository.state.value.entries.any { it.station.id == berthoud.id })

        // Removing the resort is checked only through stored membership and the row disappearing.
        compose.onNodeWithContentDescription("More actions for Palisades Tahoe").performClick()
        compose.onNodeWithText("Remove from group").performClick()
        await { !member(tahoe, PlaceType.RESORT, palisades.id) }
        compose.onNodeWithText("Palisades Tahoe").assertDoesNotExist()
    }

    @Test
    fun choosePlacesTicksStationsAndResortsInAndOut() {
        val (tahoe) = seed(listOf(berthoud), listOf(palisades), "Tahoe")
        // The same model is kept so setMember can be called below with a station id that was never
        // saved.
        val model = model()
        var done = false
        compose.setContent { ChoosePlacesScreen(model, tahoe, onBack = { done = true }) }
        waitForText("Berthoud Summit")
        compose.onNodeWithText("Tahoe").assertExists()

        // Rows report a toggle state, so membership is checked as off and on before and after each
        // click.
        compose.onNodeWithText("Berthoud Summit").assertIsOff().performClick()
        await { member(tahoe, PlaceType.STATION, berthoud.id) }
        compose.onNodeWithText("Berthoud Summit").assertIsOn().performClick()
        await { !member(tahoe, PlaceType.STATION, berthoud.id) }
        compose.onNodeWithText("Palisades Tahoe").performClick()
        await { member(tahoe, PlaceType.RESORT, palisades.id) }
        compose.onNodeWithText("Palisades Tahoe").assertIsOn()

        // A station that is no longer saved is refused with a message.
        model.setMember(tahoe, "999:CO:SNTL", true)
        waitForText("That station is no longer available on your Dashboard.")
        // The refused station is not added to the group.
        assertFalse(member(tahoe, PlaceType.STATION, "999:CO:SNTL"))

        compose.onNodeWithText("Done").performClick()
        assertTrue(done)
    }

    @Test
    fun unreadableGroupsStartFreshOnlyAfterConfirm() {
        // Writes unreadable content where the groups store keeps its file, before any screen loads
        // it.
        val file = File(app.filesDir, "snotex/groups.v1.json")
        file.parentFile!!.mkdirs()
        file.writeText("{ not json")
        compose.setContent { GroupsScreen(model(), onOpenGroup = {}, onChoosePlaces = {}) }
        waitForText("Your groups couldn't be read")
        // While the file can't be read, the create button is not shown.
        compose.onNodeWithText("+ New group").assertDoesNotExist()

        compose.onNodeWithText("Start fresh").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        // Cancel keeps the unreadable flag, so nothing is replaced without the confirmation.
        assertTrue(container.groups.state.value.unreadable)

        compose.onNodeWithText("Start fresh").performClick()
        compose.onNodeWithText("Start a new groups list?").assertExists()
        // The dialog's confirm button shares its label with the screen button, so it is matched
        // inside the dialog.
        compose.onNode(hasText("Start fresh") and hasAnyAncestor(isDialog())).performClick()
        waitForText("No groups yet")
        assertFalse(container.groups.state.value.unreadable)
        // Confirming deletes the unreadable file and clears the flag, which leaves an empty groups
        // list.
        assertFalse(file.exists())
    }
}
