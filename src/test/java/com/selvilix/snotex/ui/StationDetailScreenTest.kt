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
import kotlinx.coroutines.runBlocking
import org.junit.After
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

    private val server = DetailWeatherServer()
    private val app = ApplicationProvider.getApplicationContext<SnoTeXApplication>()
    private val stationId = "1050:CO:SNTL"
    private var backs = 0
    private var dataSourcesOpened = 0

    @Before fun setUp() = server.start()

    @After fun tearDown() = server.shutdown()

    /** Saves the station, then shows its detail over a ViewModel built as SnoTeXApp builds it. */
    private fun showStation() {
        val container = app.container
        runBlocking {
            container.repository.add(Station(stationId, "Berthoud Test", "CO", 10_000.0, 39.80, -105.78, "SNTL", "America/Denver"))
        }
        val model = StationDetailViewModel(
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

    private fun pull() = compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }

    @Test
    fun latestConditionsHeaderAndStationInfo() {
        showStation()
        await("31.5 in")
        compose.onNodeWithText("Berthoud Test").assertIsDisplayed()
        compose.onNodeWithText("CO • 10,000 ft").assertIsDisplayed()
        compose.onNodeWithText("10.0 in").assertExists() // SWE
        compose.onNodeWithText("23°F").assertExists() // temperature
        val supplementalNote = "as of " + ObservationTimeText.short(server.supplementalAt().toOffsetDateTime(), server.zone)
        assertEquals(2, compose.onAllNodesWithText(supplementalNote).fetchSemanticsNodes().size)
        compose.onNodeWithText(ObservationTimeText.full(server.depthAt().toOffsetDateTime(), server.zone)).assertExists()
        compose.onNodeWithText(stationId).assertExists()
        compose.onNodeWithText("America/Denver").assertExists()
    }

    @Test
    fun historyWindowsWithChangeRowsAndHourlyRouteUnavailable() {
        showStation()
        await("Change over 24 hours")
        compose.onNodeWithText("+2.4 in").assertExists()
        compose.onNodeWithText("48h").performClick()
        await("Change over 48 hours")
        compose.onNodeWithText("+4.8 in").assertExists()
        compose.onNodeWithText("7d").performClick()
        await("Change over 7 days")
        compose.onNodeWithText("+7.0 in").assertExists()
        compose.onNodeWithText("Snow depth, inches").assertExists()

        compose.onNodeWithText("24h").performClick()
        server.hourlyRouteAvailable = false
        pull()
        await("Hourly readings aren't available from SnoTeX's data service right now.", substring = true)
    }

    @Test
    fun forecastsThisHourNext24AndSevenDayWithNotices() {
        server.sevenDayNotCovered = true
        showStation()
        await("28°F")
        compose.onNodeWithText("This Hour's Forecast (NWS)").assertExists()
        compose.onNodeWithText("Snow Showers").assertExists()
        compose.onNodeWithText(Next24ForecastText.TITLE).assertExists()
        val hours = compose.onAllNodesWithText("Snow Showers · Wind NW 10 mph · 60% chance of precipitation")
        assertTrue(hours.fetchSemanticsNodes().size >= 24)
        await(SevenDayForecastText.NOT_COVERED)

        // NWS now covers the point for seven days, but the hourly forecast fails: the saved copy stays, with a notice.
        server.sevenDayNotCovered = false
        server.nwsHourlyDown = true
        pull()
        await("Couldn't refresh.", substring = true)
        compose.onNodeWithText("Forecast temp").assertExists()
        val show = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Collapsed")
        compose.waitUntilAtLeastOneExists(show, timeoutMillis = 15_000)
        compose.onNodeWithText("Snow likely in period 0.").assertDoesNotExist()
        compose.onAllNodes(show)[0].performScrollTo().performClick()
        compose.onNodeWithText("Snow likely in period 0.").assertExists()
        val expanded = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Expanded")
        assertEquals(1, compose.onAllNodes(expanded).fetchSemanticsNodes().size)
    }

    @Test
    fun pullToRefreshNoticeLinksAndLeavingWhenRemoved() {
        showStation()
        await("31.5 in")
        pull()
        await("Refreshed: no newer reading from the station since", substring = true)

        compose.onNodeWithText("About these sources").performScrollTo().performClick()
        assertEquals(1, dataSourcesOpened)
        compose.onNodeWithText("Safety & avalanche centers").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://avalanche.org/", intent.dataString)

        runBlocking { app.container.repository.remove(stationId) }
        compose.waitUntil(timeoutMillis = 15_000) { backs == 1 }
    }
}
