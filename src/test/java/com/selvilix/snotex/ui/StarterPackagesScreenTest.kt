/*
 * Drives the starter packages screen over the app's container. The fake weather server serves two
 * extra Colorado stations, so a package's stations can be filled in from the catalog. The first
 * test ticks a package, adds it, and checks the saved ids and a name that could only come from the
 * catalog. It then resets the model and leaves with Skip. The second test corrupts the saved
 * stations file before the screen loads and checks that adding is blocked. Each model is built
 * with a fresh SavedStateHandle, so picks never carry over from one model to another.
 */
package com.selvilix.snotex.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.AppContainer
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.time.Clock
import com.selvilix.snotex.testing.until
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
class StarterPackagesScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val server = FakeWeatherServer(Clock.systemUTC())
    private lateinit var container: AppContainer

    @Before fun setUp() {
        // Sites are added before the container is read, so the first catalog request already
        // includes them. Their ids use dashes where saved station ids use colons.
        server.sites += FakeWeatherServer.Site("1187-CO-SNTL", "Ptarmigan Gulch", 39.64, -105.91, 3390.0, 900.0)
        server.sites += FakeWeatherServer.Site("1243-CO-SNTL", "Silver Fork Divide", 39.70, -105.80, 3300.0, 700.0)
        System.setProperty("snotex.snowApiUrl", server.url)
        System.setProperty("snotex.nwsApiUrl", server.url)
        // Read after the system properties are set, so the container's clients see the fake
        // server's url.
        container = ApplicationProvider.getApplicationContext<SnoTeXApplication>().container
    }

    /**
     * Builds the model over the container's repository and featured groups.
     */
    private fun model() = StarterPackagesViewModel(container.repository, container.featuredGroups, SavedStateHandle())

    /**
     * Counts nodes whose text contains this phrase, so longer sentences that include it still
     * count.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test fun addsTheTickedPackagesStationsAndCloses() {
        val model = model()
        var closed = 0
        compose.setContent { StarterPackagesScreen(viewModel = model, fromSettings = false, onDone = { closed++ }) }
        // The prompt shows once the packages have loaded.
        compose.until { count("Choose one or more packages.") == 1 }
        compose.onNodeWithText("Colorado Rockies").performClick()
        // Neither station is saved yet, so both count as new.
        compose.onNodeWithText("2 new stations will be added.").assertExists()
        compose.onNodeWithText("Add package").performClick()
        // Add closes the screen through onDone once the save is done.
        compose.until { closed == 1 }
        assertEquals(
            setOf("1187:CO:SNTL", "1243:CO:SNTL"),
            container.repository.state.value.entries.map { it.station.id }.toSet(),
        )
        // The catalog filled in the stations' details.
        assertEquals("Ptarmigan Gulch", container.repository.state.value.entries.first { it.station.id == "1187:CO:SNTL" }.station.name)

        // Picks reset when the screen is left; Skip leaves without adding.
        compose.onNodeWithText("Wasatch and Idaho").performClick()
        // After the add the screen is still usable, so a second package can be ticked.
        compose.onNodeWithText("Add package").assertExists()
        // reset is called directly, as the screen's leaving would call it, and the prompt for a
        // fresh choice comes back.
        model.reset()
        compose.until { count("Choose one or more packages.") == 1 }
        compose.onNodeWithText("Skip").performClick()
        // Skip runs onDone without adding, which brings the close count to 2.
        assertEquals(2, closed)
    }

    @Test fun saysSoWhenTheSavedStationsCannotBeRead() {
        val dir = File(ApplicationProvider.getApplicationContext<SnoTeXApplication>().filesDir, "snotex").apply { mkdirs() }
        // Invalid JSON makes the saved stations unreadable before the screen first loads them.
        File(dir, "saved_stations.v1.json").writeText("{ not json")
        // With fromSettings true the leave button reads Cancel; the first test, opened with false,
        // uses Skip.
        compose.setContent { StarterPackagesScreen(viewModel = model(), fromSettings = true, onDone = {}) }
        compose.until { count("Your saved stations couldn't be read, so packages can't be added") == 1 }
        // A tap on a package changes nothing while the saved stations can't be read.
        compose.onNodeWithText("Colorado Rockies").performClick()
        // Nothing can be ticked or added.
        assertTrue(count("Choose packages") == 1)
        // Leaving stays possible even though adding is blocked.
        compose.onNodeWithText("Cancel").assertExists()
    }
}
