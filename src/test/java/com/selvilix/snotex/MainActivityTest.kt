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
import com.selvilix.snotex.testing.until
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
        compose.until { count("Starter Packages") > 0 }
        compose.onNodeWithText("Skip").performClick()
        compose.until { count("Starter Packages") == 0 }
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
        compose.until { count("Instructions") > 0 }
        compose.onNodeWithText("Settings").performClick()
        compose.until { count("Contact Us") > 0 }
        // Re-tapping the current tab returns it to its root.
        tab("More").performClick()
        compose.until { count("Contact Us") == 0 && count("Instructions") > 0 }
        tab("Tools").performClick()
        compose.until { count("Slope Angle") > 0 }
        tab("Compare").performClick()
        compose.until { count("Tap a tile for details") > 0 }
        tab("Groups").performClick()
        compose.until { count("New group") > 0 }
        // Back from a tab's root hops to the Dashboard; from the Dashboard's Add Station, back pops to it.
        back()
        compose.until { count("Add station") > 0 }
        compose.onNodeWithText("Add station").performClick()
        compose.until { count("Search by name or code") > 0 }
        back()
        compose.until { count("Search by name or code") == 0 }
    }

    @Test fun appearanceSwitchesTheWholeAppsTheme() {
        skipStarterPackages()
        tab("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.until { count("Appearance") > 0 }
        compose.onNodeWithText("On").performClick()
        compose.until { container.appearance.state.value == com.selvilix.snotex.domain.Appearance.ON }
        compose.waitForIdle()
        assertTrue("dark", luminance(middlePixel()) < 0.5)
        compose.onNodeWithText("Off").performClick()
        compose.until { container.appearance.state.value == com.selvilix.snotex.domain.Appearance.OFF }
        compose.waitForIdle()
        assertTrue("light", luminance(middlePixel()) > 0.5)
    }

    @Test fun saysWhenOfflineAndRefreshesWhenTheNetworkReturns() {
        skipStarterPackages()
        runBlocking { container.repository.add(container.repository.catalog().stations.first { it.id == "1050:CO:SNTL" }) }
        compose.until { count("Berthoud Summit") > 0 }
        val manager = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        compose.until { container.repository.state.value.isOffline }
        compose.until { count("Offline") > 0 }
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
        compose.until { server.requestCount("/v1/snotel/stations/1050-CO-SNTL/latest") > before }
    }

    @Test fun keepsTheTabPlaceAndOverlayAcrossRecreation() {
        skipStarterPackages()
        tab("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.until { count("Data Sources & Safety") > 0 }
        compose.onNodeWithText("Data Sources & Safety").performScrollTo().performClick()
        compose.until { count("Learn more") > 0 }
        compose.activityRule.scenario.recreate()
        compose.until { count("Learn more") > 0 }
        back()
        compose.until { count("Contact Us") > 0 }
        back()
        compose.until { count("Instructions") > 0 }
    }

    private fun skipStarterPackages() {
        compose.until { count("Starter Packages") > 0 }
        compose.onNodeWithText("Skip").performClick()
        compose.until { count("Skip") == 0 }
    }

    private fun luminance(color: Int) =
        (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255
}
