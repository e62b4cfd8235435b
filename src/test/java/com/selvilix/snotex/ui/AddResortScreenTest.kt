/*
 * Drives AddResortScreen through Compose UI tests under Robolectric, using the real repositories
 * from the application container. Each test builds an AddResortViewModel with model() and renders
 * it. It then checks both the text on screen and the repository state, so a change to the wording
 * or to how adds and removals reach the repositories shows up here. The first test covers
 * Dashboard mode: search, the state filter, adding, and removal confirmed in a dialog. The second
 * covers group mode, where adds go into the target group and deleting that group makes the screen
 * call back.
 */
package com.selvilix.snotex.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvilix.snotex.SnoTeXApplication
import com.selvilix.snotex.data.GroupResortAdder
import com.selvilix.snotex.data.NameEdit
import com.selvilix.snotex.data.PlaceRemovalVerifier
import com.selvilix.snotex.domain.PlaceType
import kotlinx.coroutines.runBlocking
import com.selvilix.snotex.testing.until
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AddResortScreenTest {
    @get:Rule val compose = createComposeRule()

    private val container = ApplicationProvider.getApplicationContext<SnoTeXApplication>().container

    /**
     * With no target the screen works in Dashboard mode; passing an AddResortToGroup switches it
     * to group mode. verifyRemoval is the bound isClean check over the container's groups and
     * compare repositories.
     */
    private fun model(target: AddResortToGroup? = null) = AddResortViewModel(
        repository = container.resorts,
        catalog = container.resortCatalog,
        target,
        verifyRemoval = PlaceRemovalVerifier(container.groups, container.compare)::isClean,
    )

    /**
     * Counts matching nodes without asserting, so waits can poll for a node to appear, to vanish
     * or to reach an exact number.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    @Test fun searchesFiltersAddsAndRemovesAResort() {
        compose.setContent { AddResortScreen(model = model(), back = {}) }
        waitFor("Bristlecone")
        compose.onNodeWithText("Search resorts").performTextInput("cedar")
        compose.waitUntil(10_000) { count("Bristlecone") == 0 }
        compose.onNodeWithText("Lone Cedar").assertExists()
        compose.onNodeWithText("Search resorts").performTextClearance()
        compose.onNodeWithText("AK").performClick()
        // After the search is cleared and AK is picked, exactly two Add buttons must remain, one
        // per Alaska resort on the list; the first of them is expected to add Caribou Notch.
        compose.waitUntil(10_000) { count("Bristlecone") == 0 && count("Add") == 2 }
        compose.onNodeWithText("Caribou Notch").assertExists()
        compose.onAllNodesWithText("Add")[0].performClick()
        waitFor("Caribou Notch added to your Dashboard.")
        compose.onNodeWithText("Added").assertExists()
        assertEquals(listOf("caribou_notch_ak"), container.resorts.state.value.resorts.map { it.id })
        compose.onNodeWithText("Remove").performClick()
        // Once the dialog is open, two nodes carry the text Remove; matching the one under a
        // dialog ancestor clicks the confirm button, not the row's button.
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Caribou Notch removed from your Dashboard.")
        assertEquals(0, container.resorts.state.value.resorts.size)
        // All states brings the whole catalog back.
        compose.onNodeWithText("All states").performClick()
        waitFor("Bristlecone")
    }

    @Test fun addsAResortIntoAGroupAndLeavesWhenTheGroupIsGone() {
        // The group is created synchronously before any UI is set; the cast throws if createGroup
        // returns anything but NameEdit.Saved.
        val groupId = runBlocking { container.groups.loadIfNeeded(); container.groups.createGroup("Alaska") as NameEdit.Saved }.groupId
        val target = AddResortToGroup(GroupResortAdder(container.resorts, container.groups), container.groups, groupId)
        var left = false
        // back only records that it ran, so the end of the test can wait for the screen to leave
        // on its own.
        compose.setContent { AddResortScreen(model = model(target), back = { left = true }) }
        waitFor("Add to Alaska")
        compose.onNodeWithText("Search resorts").performTextInput("chugach")
        compose.waitUntil(10_000) { count("Add") == 1 }
        compose.onNodeWithText("Add").performClick()
        waitFor("In group")
        // The resort id is found among the group's RESORT places.
        assertEquals(listOf("chugach_ridge_ak"), container.groups.state.value.data.placeIdsIn(groupId, PlaceType.RESORT))
        // Adding into a group also saves the resort; group mode offers no removal.
        assertEquals(listOf("chugach_ridge_ak"), container.resorts.state.value.resorts.map { it.id })
        assertEquals(0, count("Remove"))
        runBlocking { container.groups.deleteGroup(groupId) }
        // Deleting the target group must make the screen call back without any user action; until
        // polls the flag.
        compose.until { left }
    }
}
