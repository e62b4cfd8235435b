/*
 * Drives the More menu and the Community, Instructions, Data Sources and About screens under
 * Robolectric. Each test checks that every row either runs the screen's callback or starts a
 * browser intent. Browser rows are found by content description and checked through openedBy,
 * which takes the next started activity from Robolectric's shadow of the application and returns
 * its URL. In-app rows are checked by counting callback calls, so each one must fire exactly once
 * per tap. Expected titles, bodies and URLs are read from the presentation content objects, so the
 * tests follow that content and not fixed strings.
 */
package com.selvilix.snotex.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.R
import com.selvilix.snotex.presentation.CommunityContent
import com.selvilix.snotex.presentation.DataSourcesContent
import com.selvilix.snotex.presentation.InstructionsContent
import com.selvilix.snotex.presentation.MoreDestination
import com.selvilix.snotex.presentation.SnoTeXWebLinks
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {
    /**
     * A plain compose rule with no activity of its own; each test sets its content once.
     */
    @get:Rule val compose = createComposeRule()

    /**
     * Robolectric records the activities started on this application, and openedBy reads that
     * queue.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Taps the row a screen reader announces as [label] and returns the URL handed to the browser. */
    private fun openedBy(label: String): String? {
        // performScrollTo comes before the click because rows lower on a scrolling screen may be
        // off screen, and a click there would miss.
        compose.onNodeWithContentDescription(label).performScrollTo().performClick()
        // nextStartedActivity removes the intent from Robolectric's queue, so each call sees only
        // what this tap started and never an earlier intent.
        val intent = shadowOf(app).nextStartedActivity
        // A tap that starts nothing leaves intent null and fails here, and so does a tap that
        // starts anything other than a view intent.
        assertEquals(Intent.ACTION_VIEW, intent?.action)
        return intent.dataString
    }

    @Test
    fun moreMenuOffersEveryDestinationInOrder() {
        // Collects the destinations the menu reports, in tap order.
        val chosen = mutableListOf<MoreDestination>()
        compose.setContent { MoreScreen { chosen += it } }
        // Taps each title in enum order. The list equals entries only if every row hands back its
        // own destination, once, with no tap dropped or doubled.
        MoreDestination.entries.forEach { compose.onNodeWithText(it.title).performClick() }
        assertEquals(MoreDestination.entries, chosen)
    }

    @Test
    fun communityLinksOpenInTheBrowserAndSuggestingASiteOpensFeedback() {
        // Counts feedback callbacks; the suggest row must raise exactly one.
        var feedback = 0
        compose.setContent { CommunityScreen(back = {}, onOpenFeedback = { feedback++ }) }
        CommunityContent.sections.forEach { section ->
            compose.onNodeWithText(section.title).performScrollTo().assertIsDisplayed()
            // Every link in every section must open its own URL. The label is built the way the
            // screen's description is expected to read.
            section.links.forEach { assertEquals(it.url, openedBy("Open ${it.title} in your browser")) }
        }
        // Suggesting a site is an in-app route, so it is checked through the callback count rather
        // than openedBy.
        compose.onNodeWithText(CommunityContent.SUGGEST_ACTION).performScrollTo().performClick()
        assertEquals(1, feedback)
    }

    @Test
    fun instructionsShowEverySectionAndTopicAndLeadToDataSources() {
        var dataSources = 0
        compose.setContent { InstructionsScreen(back = {}, onOpenDataSources = { dataSources++ }) }
        InstructionsContent.sections.forEach { section ->
            compose.onAllNodesWithText(section.title).onFirst().performScrollTo().assertIsDisplayed()
            // Every topic body must be reachable by scrolling, not just each heading.
            section.topics.forEach { compose.onNodeWithText(it.body).performScrollTo().assertIsDisplayed() }
        }
        // The row that leads to Data Sources is an in-app route, counted through
        // onOpenDataSources.
        compose.onNodeWithContentDescription("Open Data Sources and Safety").performScrollTo().performClick()
        assertEquals(1, dataSources)
    }

    @Test
    fun dataSourcesShowSectionsOpenLearnMoreLinksAndGoBack() {
        var back = 0
        compose.setContent { DataSourcesScreen(back = { back++ }) }
        DataSourcesContent.sections.forEach { section ->
            compose.onNodeWithText(section.title).performScrollTo().assertIsDisplayed()
            // Checking the last paragraph of each section catches a section cut short.
            compose.onNodeWithText(section.paragraphs.last()).performScrollTo().assertIsDisplayed()
        }
        // Each link's tap must start a view intent carrying exactly that link's URL.
        DataSourcesContent.links.forEach { assertEquals(it.url, openedBy("Open ${it.title} in your browser")) }
        // Back is found by its content description and must call back once.
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, back)
    }

    @Test
    fun aboutShowsNameVersionAndBodyAndItsLinksGoWhereTheySay() {
        var dataSources = 0
        var feedback = 0
        compose.setContent { AboutScreen(onBack = {}, onOpenDataSources = { dataSources++ }, onFeedback = { feedback++ }) }
        compose.onNodeWithText("SnoTeX").assertIsDisplayed()
        compose.onNodeWithText("Version 1.0.0 (build 10000)").assertIsDisplayed()
        // The body text is read from string resources, so the assertion tracks the resource text.
        compose.onNodeWithText(app.getString(R.string.about_body)).assertIsDisplayed()
        // Each openedBy call consumes one intent, so these four taps must each start exactly one
        // activity, in this order.
        assertEquals(SnoTeXWebLinks.WEBSITE, openedBy("Open SnoTeX website"))
        assertEquals(SnoTeXWebLinks.PUBLISHER_WEBSITE, openedBy("Open vendor website"))
        assertEquals(SnoTeXWebLinks.SUPPORT, openedBy("Open support"))
        assertEquals(SnoTeXWebLinks.PRIVACY_POLICY, openedBy("Open privacy policy"))
        compose.onNodeWithContentDescription("Open Data Sources and Safety").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Open Send Feedback").performScrollTo().performClick()
        // Pairing both counters lets one assert show that each in-app row fired once.
        assertEquals(1 to 1, dataSources to feedback)
    }
}
