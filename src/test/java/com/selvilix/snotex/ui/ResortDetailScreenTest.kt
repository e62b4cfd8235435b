/*
 * Drives the resort detail screen against a fake weather server, using the app's own container
 * with one saved station and one saved resort. showResort writes both through the repositories,
 * builds a ResortDetailViewModel for the resort id and sets the screen, so tests call it before
 * awaiting any text. Text is awaited for up to 15 seconds because the model loads conditions and
 * nearby stations from the fake server in the background. Intents started by links and the call
 * row are taken one at a time from Robolectric's record of the application, and station taps are
 * collected in opened.
 */
package com.selvilix.snotex.ui

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.testing.FakeWeatherServer
import com.selvilix.snotex.testing.until
import java.time.Clock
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ResortDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The fake server is a rule, so a fresh one runs for each test; its url reaches the app
     * through system properties.
     */
    @get:Rule val server = FakeWeatherServer(Clock.systemDefaultZone())

    private val app = ApplicationProvider.getApplicationContext<SnoTeXApplication>()
    /**
     * Station ids passed to onOpenStation, in tap order.
     */
    private val opened = mutableListOf<String>()
    private lateinit var model: ResortDetailViewModel

    @Before fun setUp() {
        // Both API base URLs point at the fake server before any test touches app.container.
        System.setProperty("snotex.snowApiUrl", server.url)
        System.setProperty("snotex.nwsApiUrl", server.url)
    }

    /** Saves the resort (and Berthoud on the Dashboard), then shows the resort as SnoTeXApp does. */
    private fun showResort() {
        val container = app.container
        runBlocking {
            // Saving this station puts it on the Dashboard. add is suspending, hence runBlocking,
            // and it finishes before the model is built.
            container.repository.add(Station("1050:CO:SNTL", "Berthoud Summit", "CO", 11_299.0, 39.80, -105.78, "SNTL", "America/Denver"))
            container.resorts.add(
                Resort(
                    id = "test-mountain", name = "Test Mountain", state = "CO", country = "USA",
                    baseElevationFeet = 9_000.0, summitElevationFeet = 12_000.0, latitude = 39.80, longitude = -105.80,
                    websiteUrl = "https://testmountain.example/", snowConditionsUrl = "https://testmountain.example/report",
                    phoneNumber = "970-555-0100",
                ),
            )
        }
        // The model gets only the resort id and looks the resort up through resortSources, the
        // same path the missing-resort test uses.
        model = ResortDetailViewModel(container.resortSources, container.clock, "test-mountain")
        compose.setContent {
            ResortDetailScreen(model = model, onBack = {}, onOpenStation = { opened += it }, onOpenDataSources = {})
        }
    }

    /**
     * Waits for a node with this text; substring lets a longer line match.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring = substring), timeoutMillis = 15_000)

    /**
     * Takes the oldest intent not yet read, so each tap is matched with its own intent.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun factsReportLinksAndCall() {
        showResort()
        await("Test Mountain")
        compose.onNodeWithText("CO, USA").assertIsDisplayed()
        compose.onNodeWithText("9,000'").assertExists()
        compose.onNodeWithText("12,000'").assertExists()
        // The vertical drop is derived: a 12,000 summit minus a 9,000 base gives 3,000'.
        compose.onNodeWithText("3,000'").assertExists()
        // Coordinates are shown to five decimals, so 39.80 becomes 39.80000.
        compose.onNodeWithText("39.80000, -105.80000").assertExists()

        compose.onNodeWithContentDescription("Open Official Report", substring = true).performScrollTo().performClick()
        assertEquals("https://testmountain.example/report", nextIntent().dataString)
        compose.onNodeWithContentDescription("Website", substring = true).performScrollTo().performClick()
        assertEquals("https://testmountain.example/", nextIntent().dataString)

        compose.onNodeWithContentDescription("Call 970-555-0100").performScrollTo().performClick()
        val dial = nextIntent()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial URI keeps only the digits: 970-555-0100 becomes tel:9705550100.
        assertEquals("tel:9705550100", dial.dataString)
        // Without a dialer the start fails, and a snackbar says so.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithContentDescription("Call 970-555-0100").performClick()
        await("No dialer available")
    }

    @Test
    fun conditionsNearbyStationsAddAndPullToRefresh() {
        showResort()
        // The header shows 1 mi and the nearby row shows 1.1 mi for the same station. The two
        // points differ by 0.02° of longitude at latitude 39.8, which is about 1.06 mi.
        await("Berthoud Summit · 1 mi")
        await("32.0 in")
        await("20°F")
        compose.onNodeWithContentDescription("Open NWS forecast", substring = true).performScrollTo().performClick()
        // The forecast link is built from the resort's coordinates, 39.80 and -105.80, written
        // without trailing zeros.
        assertEquals("https://forecast.weather.gov/MapClick.php?lat=39.8&lon=-105.8", nextIntent().dataString)

        // Waits for a second nearby station from the fake server, so the nearby list has loaded
        // before the tap.
        await("40.0 in · 50.7 mi")
        compose.onNodeWithText("32.0 in · 1.1 mi").performScrollTo().performClick()
        // Tapping a nearby row hands the station id to onOpenStation and starts no activity.
        assertEquals(listOf("1050:CO:SNTL"), opened)
        compose.onNodeWithText("Add").performScrollTo().performClick()
        await("Joe Wright added to your Dashboard.")
        // The repository check confirms the added station reached saved state, not just that the
        // snackbar appeared.
        assertTrue(app.container.repository.state.value.entries.any { it.station.id == "663:CO:SNTL" })

        // Berthoud now reports more snow; a pull brings it in.
        server.sites[0] = server.sites[0].copy(depthMm = 850.9)
        // The swipe waits until isRefreshing is false, so it starts a new refresh. runOnIdle lets
        // the main thread run between checks.
        compose.waitUntil(timeoutMillis = 15_000) { !compose.runOnIdle { model.ui.value.isRefreshing } }
        // The scrolling container is the pull-to-refresh target.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        await("33.5 in · 1.1 mi")
    }

    @Test
    fun aResortThatIsNotSavedGoesBack() {
        var back = false
        // No resort is saved under this id in this test.
        model = ResortDetailViewModel(app.container.resortSources, app.container.clock, "no-such-resort")
        compose.setContent {
            ResortDetailScreen(model = model, onBack = { back = true }, onOpenStation = {}, onOpenDataSources = {})
        }
        // The model finds nothing for the id, and the screen leaves through onBack.
        compose.until { back }
    }
}
