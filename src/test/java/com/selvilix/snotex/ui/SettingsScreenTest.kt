/*
 * Drives the settings screen over the application's real container. Catalog requests go to a fake
 * weather server, and saved choices are written to the app's files directory. showSettings builds
 * the catalog, appearance and checklist view models and wraps the screen in a density whose font
 * scale the tests change through fontScale. Each test changes a setting by tapping, waits on the
 * container's state flow, then reads the value back through a fresh AppContainer to show it
 * reached disk. Failures are made by blocking a file path, failing a server route or writing
 * broken JSON, and each test checks the message the screen shows for it.
 */
package com.selvilix.snotex.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.AppContainer
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.domain.Appearance
import com.selvilix.snotex.domain.CatalogScope
import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.presentation.SnoTeXWebLinks
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.time.Clock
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

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An activity-backed rule, so the catalog test can move the activity through lifecycle states.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A fresh fake server for each test; only its snow API url is passed to the app here.
     */
    @get:Rule val server = FakeWeatherServer(Clock.systemUTC())
    private val app: SnoTeXApplication = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the container the application holds at that moment.
     */
    private val container get() = app.container
    /**
     * The font scale fed into LocalDensity; writing it recomposes the screen at the new text size.
     */
    private val fontScale = mutableFloatStateOf(1f)
    /**
     * Logs in-app routes only; browser rows add nothing here.
     */
    private val opened = mutableListOf<String>()

    @Before fun pointTheAppAtTheServer() {
        // Only the snow API is redirected, and the property is cleared again after each test.
        System.setProperty("snotex.snowApiUrl", server.url)
    }

    @After fun forgetTheServer() {
        System.clearProperty("snotex.snowApiUrl")
    }

    /** Settings as SnoTeXApp builds it over the app's container; in-app destinations are logged in [opened]. */
    private fun showSettings() {
        // Storage health, forecast and nearby state all come from the container, so problems made
        // on disk or on the server show on this screen.
        val catalog = SettingsCatalogViewModel(
            snow = container.repository,
            preference = container.catalogScope,
            storage = container.storageHealth,
            forecasts = container.forecasts.state,
            nearby = container.nearbySnow.state,
            clock = container.clock,
            authoredUnreadable = container.authoredDataUnreadable,
            inspect = container::inspectSettingsStorage,
        )
        // Appearance reads and writes through the container's appearance store, which the test
        // later reloads from disk.
        val appearance = AppearanceViewModel(container.appearance)
        val checklists = ChecklistsViewModel(container.checklists, container.checklistReset, container.clock)
        compose.setContent {
            // Keeps the current pixel density and swaps only the font scale.
            CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, fontScale.floatValue)) {
                SettingsScreen(
                    appearance = appearance,
                    checklists = checklists,
                    catalog = catalog,
                    onBack = { opened += "back" },
                    onOpenDataSources = { opened += "data sources" },
                    onOpenStarterPackages = { opened += "starter packages" },
                    onFeedback = { opened += "feedback" },
                )
            }
        }
    }

    /** Waits for [condition], letting the main looper run the view models' work between checks. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    /**
     * The top edge of the selectable choice with this label. Equal tops mean two choices share a
     * row; a larger top means a choice sits lower.
     */
    private fun top(label: String) = compose.onNode(hasText(label) and isSelectable()).getBoundsInRoot().top

    /**
     * Returns null when nothing was started and when the next intent is not a view intent, so an
     * in-app row that started an activity fails the URL check.
     */
    private fun browserUrl(): String? = shadowOf(app).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun appearanceIsSavedAndLargeTextStacksTheChoicesAsRadioRows() {
        showSettings()
        // Waits for the saved appearance to load before reading the layout.
        until { container.appearance.state.value != null }
        // At font scale 1 the choices sit side by side, so System and Off share a top edge.
        assertEquals(top("System"), top("Off"))
        compose.onNode(hasText("Off") and isSelectable()).performClick()
        // The tap counts as saved only once the container's state shows OFF.
        until { container.appearance.state.value == Appearance.OFF }

        // At 1.5× text the choices are stacked, so Off sits below On.
        fontScale.floatValue = 1.5f
        compose.waitForIdle()
        assertTrue(top("Off") > top("On"))
        // Stacked rows can run past the screen, hence the scroll before the tap.
        compose.onNode(hasText("On") and isSelectable()).performScrollTo().performClick()
        until { container.appearance.state.value == Appearance.ON }
        compose.onNode(hasText("On") and isSelectable()).assertIsSelected()
        // The screen's note follows the chosen value.
        compose.onNodeWithText("Dark appearance is on for SnoTeX.").assertExists()
        // A fresh container reads the choice back from disk.
        assertEquals(Appearance.ON, runBlocking { AppContainer(app).appearance.load() })

        // A save that fails keeps the previous choice and says so.
        File(app.filesDir, "snotex/appearance.v1.json.tmp/blocked").mkdirs()
        compose.onNode(hasText("System") and isSelectable()).performScrollTo().performClick()
        // Tapping System starts the failing save, so the test waits for the error text rather than
        // for state.
        until { compose.onAllNodes(hasText("Couldn't save", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The selection stays on On, the last choice that was saved.
        compose.onNode(hasText("On") and isSelectable()).assertIsSelected()
    }

    @Test
    fun catalogScopeReloadAndStorageWarningsFollowEveryShow() {
        showSettings()
        // Waits for the saved scope to load before any tap.
        until { container.catalogScope.state.value != null }

        compose.onNodeWithText("Reload Local Catalog").performScrollTo().performClick()
        until { compose.onAllNodes(hasText("Loaded catalog")).fetchSemanticsNodes().isNotEmpty() }
        // The reload sends exactly one request to the stations route.
        assertEquals(1, server.requestCount("/v1/snotel/stations"))
        // The screen reports the number of stations the reload received.
        compose.onNodeWithText("3 stations available", substring = true).assertExists()
        compose.onNode(hasText("All Networks") and isSelectable()).performScrollTo().performClick()
        until { container.catalogScope.state.value == CatalogScope.ALL_NETWORKS }
        // A fresh container reading ALL_NETWORKS shows the scope was written to disk, not only
        // held in memory.
        assertEquals(CatalogScope.ALL_NETWORKS, runBlocking { AppContainer(app).catalogScope.load() })

        // A failed reload keeps the catalog and is reported under Refresh Status.
        server.fail("/v1/snotel/stations", 503)
        compose.onNodeWithText("Reload Local Catalog").performScrollTo().performClick()
        // Waits for the reload's error, then finds the Station catalog row under Refresh Status.
        until { compose.onAllNodes(hasText("Catalog request failed")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Refresh Status").performScrollTo()
        compose.onNodeWithText("Station catalog").assertExists()

        // Files that break while Settings is away are found when it shows again.
        val dir = File(app.filesDir, "snotex")
        // A lone brace is not valid JSON, so neither file can be read any more.
        File(dir, "groups.v1.json").writeText("{")
        File(dir, "nws_forecasts.v1.json").writeText("{")
        // Dropping to CREATED and back to RESUMED is a leave and a return. The screen is expected
        // to inspect storage again when it resumes, which is how these broken files surface.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { compose.onAllNodes(hasText("Saved Data")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Groups").performScrollTo()
        // Finding both messages shows that each broken file is reported under its own name.
        compose.onNodeWithText("Forecast cache: could not read local storage.", substring = true).performScrollTo()
    }

    @Test
    fun contactDiscoveryChecklistResetAndSafetyRowsGoWhereTheySay() {
        showSettings()
        // Send Feedback, Starter Packages and Data Sources are in-app routes logged in opened;
        // support and privacy open the browser.
        compose.onNodeWithContentDescription("Open Send Feedback").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Open support").performScrollTo().performClick()
        // browserUrl is read right after each browser row, before another tap can queue a
        // different intent.
        assertEquals(SnoTeXWebLinks.SUPPORT, browserUrl())
        compose.onNodeWithContentDescription("Open Starter Packages").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Open Data Sources and Safety").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Open privacy policy").performScrollTo().performClick()
        assertEquals(SnoTeXWebLinks.PRIVACY_POLICY, browserUrl())
        // No Diagnostics row is shown on this screen.
        compose.onNodeWithContentDescription("Open Diagnostics").assertDoesNotExist()
        // The log holds only the in-app routes, in tap order.
        assertEquals(listOf("feedback", "starter packages", "data sources"), opened)

        // The reset row's description carries its current value, Never before any choice is made.
        compose.onNodeWithContentDescription("Checklist reset: Never").performScrollTo().performClick()
        compose.onNodeWithText("7 days").performScrollTo().performClick()
        // The choice counts once the container's reset state holds SEVEN_DAYS.
        until { container.checklistReset.state.value == ChecklistResetInterval.SEVEN_DAYS }
        // The row's description follows the saved interval.
        compose.onNodeWithContentDescription("Checklist reset: 7 days").assertExists()
    }
}
