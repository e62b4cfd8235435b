/*
 * Drives the station detail screen for one saved station against a fake weather server, covering
 * latest conditions, history windows, forecasts and pull-to-refresh. showStation saves the
 * station, builds a StationDetailViewModel over the container's repository and forecasts, and sets
 * the screen. It counts back and Data Sources taps in fields. Failures are set on server routes
 * before a load or between pulls, and pull waits for any running refresh to end so each swipe
 * starts a fresh load. Text is awaited for up to 15 seconds because loads go through the server in
 * the background.
 */
package com.selvilix.snotex.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.domain.ObservationTimeText
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.presentation.Next24ForecastText
import com.selvilix.snotex.presentation.SevenDayForecastText
import com.selvilix.snotex.testing.FakeWeatherServer
import java.time.Clock
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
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
class StationDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val server = FakeWeatherServer(Clock.systemDefaultZone())

    private val app = ApplicationProvider.getApplicationContext<SnoTeXApplication>()
    /**
     * Saved ids use colons; server routes use dashes, as in 1050-CO-SNTL below.
     */
    private val stationId = "1050:CO:SNTL"
    /**
     * Counts onBack calls; removing the station must raise exactly one.
     */
    private var backs = 0
    private var dataSourcesOpened = 0
    private lateinit var model: StationDetailViewModel

    @Before fun setUp() {
        System.setProperty("snotex.snowApiUrl", server.url)
        System.setProperty("snotex.nwsApiUrl", server.url)
    }

    /** Saves Berthoud Summit, then shows its detail over a ViewModel built as SnoTeXApp builds it. */
    private fun showStation() {
        val container = app.container
        runBlocking {
            // The station must be saved before the model is built, because the model reads it from
            // the repository by id.
            container.repository.add(Station(stationId, "Berthoud Summit", "CO", 11_299.0, 39.80, -105.78, "SNTL", "America/Denver"))
        }
        model = StationDetailViewModel(
            repository = container.repository,
            clock = container.clock,
            stationId = stationId,
            forecasts = container.forecasts,
        )
        compose.setContent {
            StationDetailScreen(viewModel = model, onBack = { backs++ }, onOpenDataSources = { dataSourcesOpened++ })
        }
    }

    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring = substring), timeoutMillis = 15_000)

    /**
     * Counts nodes with exactly this text.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** A pull while a refresh runs is ignored, so it waits for the running one to end (runOnIdle lets Main run). */
    private fun pull() {
        compose.waitUntil(timeoutMillis = 15_000) { !compose.runOnIdle { model.ui.value.isRefreshing } }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
    }

    @Test
    fun latestConditionsHeaderAndStationInfo() {
        server.fail("/points/", 503) // no forecast figures beside the station's own
        showStation()
        await("32.0 in")
        compose.onNodeWithText("Berthoud Summit").assertIsDisplayed()
        // State and elevation, with 11_299.0 ft shown as 11,299 ft.
        compose.onNodeWithText("CO • 11,299 ft").assertIsDisplayed()
        compose.onNodeWithText("8.0 in").assertExists() // SWE, a daily value
        compose.onNodeWithText("daily value").assertExists()
        compose.onNodeWithText("20°F").assertExists() // -6.5 °C
        // The fake server's reading is expected at the start of the current hour in its zone. The
        // test builds that time and formats it with the same helper the screen is expected to use.
        val observed = ZonedDateTime.now(FakeWeatherServer.ZONE).truncatedTo(ChronoUnit.HOURS).toOffsetDateTime()
        compose.onNodeWithText(ObservationTimeText.full(observed, FakeWeatherServer.ZONE)).assertExists()
        // The station's id and time zone are listed as info rows.
        compose.onNodeWithText(stationId).assertExists()
        compose.onNodeWithText("America/Denver").assertExists()
    }

    @Test
    fun historyWindowsWithChangeRowsAndHourlyRouteUnavailable() {
        showStation()
        await("Change over 24 hours")
        // The change grows by 0.2 in per day: 0.2 over 24 hours, 0.4 over 48 and 1.4 over 7 days.
        compose.onNodeWithText("+0.2 in").assertExists()
        compose.onNodeWithText("48h").performClick()
        await("Change over 48 hours")
        compose.onNodeWithText("+0.4 in").assertExists()
        compose.onNodeWithText("7d").performClick()
        await("Change over 7 days")
        compose.onNodeWithText("+1.4 in").assertExists()
        compose.onNodeWithText("Snow depth, inches").assertExists()

        compose.onNodeWithText("24h").performClick()
        // With 24h selected again, the pull's history request goes to the hourly route, which now
        // returns 404 with a route_not_found body.
        server.fail("/v1/snotel/stations/1050-CO-SNTL/observations/hourly", 404, FakeWeatherServer.errorBody("route_not_found"))
        pull()
        await("Hourly readings aren't available from SnoTeX's data service right now.", substring = true)
    }

    @Test
    fun forecastsThisHourNext24AndSevenDayWithNotices() {
        // An invalid-point 404 is expected to read as an area the forecasts don't cover.
        server.fail("/points/", 404, FakeWeatherServer.INVALID_POINT)
        showStation()
        await(SevenDayForecastText.NOT_COVERED)

        // Clearing the failures lets the next pull load forecasts.
        server.failures.clear()
        pull()
        await("Forecast temp")
        compose.onNodeWithText("This Hour's Forecast (NWS)").assertExists()
        compose.onNodeWithText(Next24ForecastText.TITLE).assertExists()
        // At least 24 hourly rows carry the same fake summary, one for each hour of the next day.
        assertTrue(count("Snow Showers · Wind NW 10 mph · 60% chance of precipitation") >= 24)
        val collapsed = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Collapsed")
        // Seven-day rows start collapsed, with their long text hidden until a row is opened.
        compose.waitUntilAtLeastOneExists(collapsed, timeoutMillis = 15_000)
        assertEquals(0, count("Snow, mainly after noon."))
        // Opening the first collapsed day shows its text, and only that day then reads Expanded.
        compose.onAllNodes(collapsed)[0].performScrollTo().performClick()
        assertTrue(count("Snow, mainly after noon.") > 0)
        val expanded = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Expanded")
        assertEquals(1, compose.onAllNodes(expanded).fetchSemanticsNodes().size)

        // The forecasts fail now: the saved copies stay on screen, each with a notice.
        server.fail("/gridpoints/", 500)
        pull()
        await("Couldn't refresh.", substring = true)
        compose.onNodeWithText("Forecast temp").assertExists()
    }

    @Test
    fun pullToRefreshNoticeLinksAndLeavingWhenRemoved() {
        showStation()
        await("32.0 in")
        pull()
        // The fake reading doesn't change between loads, so the pull reports no newer reading.
        await("Refreshed: no newer reading from the station since", substring = true)

        // About these sources is an in-app route, counted through onOpenDataSources.
        compose.onNodeWithText("About these sources").performScrollTo().performClick()
        assertEquals(1, dataSourcesOpened)
        compose.onNodeWithText("Safety & avalanche centers").performScrollTo().performClick()
        // The safety row starts a view intent for the avalanche centers page.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://avalanche.org/", intent.dataString)

        // Removing the station from the repository while the screen is shown makes the screen
        // leave through onBack.
        runBlocking { app.container.repository.remove(stationId) }
        // runOnIdle reads backs on the main thread after pending work has run.
        compose.waitUntil(timeoutMillis = 15_000) { compose.runOnIdle { backs } == 1 }
    }
}
