package com.selvilix.snotex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.testing.FakeWeatherServer
import java.time.Clock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as it starts: MainActivity with SnoTeXApp over the application's container. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0) val server = FakeWeatherServer(Clock.systemUTC())

    init {
        // Set before the activity starts, so the container's clients use the local server.
        System.setProperty("snotex.snowApiUrl", server.url)
        System.setProperty("snotex.nwsApiUrl", server.url)
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = ApplicationProvider.getApplicationContext<SnoTeXApplication>().container

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /** Waits for [done], letting the main looper run what the IO threads hand back to it. */
    private fun until(done: () -> Boolean) {
        repeat(100) {
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met: " + compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).fetchSemanticsNodes().map { n -> n.config.firstOrNull { it.key == SemanticsProperties.Text }?.value })
    }

    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** The colour of the window at its middle, as drawn. */
    private fun middlePixel(): Int {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(view.width / 2, view.height - 200)
    }

    @Test fun launchesOnTheDashboardAndOffersStarterPackagesOnce() {
        until { count("Starter Packages") > 0 }
        compose.onNodeWithText("Skip").performClick()
        until { count("Starter Packages") == 0 }
        tab("Dashboard").assertExists()
        // A second launch of the app doesn't offer them again.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(0, count("Starter Packages"))
        }
    }

    @Test fun opensEachTabReturnsToItsRootAndGoesBack() {
        skipStarterPackages()
        tab("More").performClick()
        until { count("Instructions") > 0 }
        compose.onNodeWithText("Settings").performClick()
        until { count("Contact Us") > 0 }
        // Re-tapping the current tab returns it to its root.
        tab("More").performClick()
        until { count("Contact Us") == 0 && count("Instructions") > 0 }
        tab("Tools").performClick()
        until { count("Slope Angle") > 0 }
        tab("Compare").performClick()
        until { count("Tap a tile for details") > 0 }
        tab("Groups").performClick()
        until { count("New group") > 0 }
        // Back from a tab's root hops to the Dashboard; from the Dashboard's Add Station, back pops to it.
        back()
        until { count("Add station") > 0 }
        compose.onNodeWithText("Add station").performClick()
        until { count("Search by name or code") > 0 }
        back()
        until { count("Search by name or code") == 0 }
    }

    @Test fun appearanceSwitchesTheWholeAppsTheme() {
        skipStarterPackages()
        tab("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        until { count("Appearance") > 0 }
        compose.onNodeWithText("On").performClick()
        until { container.appearance.state.value == com.selvilix.snotex.domain.Appearance.ON }
        compose.waitForIdle()
        assertTrue("dark", luminance(middlePixel()) < 0.5)
        compose.onNodeWithText("Off").performClick()
        until { container.appearance.state.value == com.selvilix.snotex.domain.Appearance.OFF }
        compose.waitForIdle()
        assertTrue("light", luminance(middlePixel()) > 0.5)
    }

    @Test fun saysWhenOfflineAndRefreshesWhenTheNetworkReturns() {
        skipStarterPackages()
        runBlocking { container.repository.add(container.repository.catalog().stations.first { it.id == "1050:CO:SNTL" }) }
        until { count("Berthoud Summit") > 0 }
        val manager = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        until { container.repository.state.value.isOffline }
        until { count("Offline") > 0 }
        val before = server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest")
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(network, online)
        shadowOf(manager).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, online)
        }
        until { server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest") > before }
    }

    @Test fun keepsTheTabPlaceAndOverlayAcrossRecreation() {
        skipStarterPackages()
        tab("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        until { count("Data Sources & Safety") > 0 }
        compose.onNodeWithText("Data Sources & Safety").performScrollTo().performClick()
        until { count("Learn more") > 0 }
        compose.activityRule.scenario.recreate()
        until { count("Learn more") > 0 }
        back()
        until { count("Contact Us") > 0 }
        back()
        until { count("Instructions") > 0 }
    }

    private fun skipStarterPackages() {
        until { count("Starter Packages") > 0 }
        compose.onNodeWithText("Skip").performClick()
        until { count("Skip") == 0 }
    }

    private fun luminance(color: Int) =
        (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255
}
