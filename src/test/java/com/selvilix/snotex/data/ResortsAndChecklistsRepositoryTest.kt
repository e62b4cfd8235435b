/*
 * Tests the saved-resort and checklist repositories. Resorts are stored as given but shown filled
 * in from the bundled catalog passed to the harness. Removing a resort also removes it from groups
 * and compare. Checklists start from ChecklistTemplates.defaults at the clock's instant and are
 * written to disk only on an edit. Auto-reset unchecks items whose check is at least one interval
 * old. Both repositories refuse edits on an unreadable file until startFresh replaces it.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.domain.ChecklistTemplates
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResortsAndChecklistsRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    /**
     * Catalog entry that the saved copy is filled from on display.
     */
    private val bundled = Resort("loveland", "Loveland", state = "CO", latitude = 39.68, longitude = -105.9, websiteUrl = "skiloveland.com")
    private val app by lazy { DataHarness(tmp.root, server, clock, resortCatalog = listOf(bundled)) }
    /**
     * Same id as the catalog entry, but carries a blank state and none of the catalog's other
     * fields.
     */
    private val saved = Resort("loveland", "Loveland", state = " ")

    @Test
    fun addedResortIsShownFilledFromTheCatalogButSavedAsGiven() = runBlocking<Unit> {
        assertEquals(ResortAdd.Added, app.resorts.add(saved))
        // The catalog entry has the same id as the saved one, so it is refused as AlreadySaved
        // rather than added twice.
        assertEquals(ResortAdd.AlreadySaved, app.resorts.add(bundled))

        // The shown resort equals the catalog entry. Restarting with an empty catalog shows the
        // stored copy exactly as added, blank state included.
        assertEquals(bundled, app.resorts.state.value.resorts.single())
        val withoutCatalog = app.restart(catalog = emptyList()).resorts.apply { load() }
        assertEquals(listOf(saved), withoutCatalog.state.value.resorts)
    }

    @Test
    fun removedResortLeavesItsGroupsAndCompare() = runBlocking<Unit> {
        app.resorts.add(saved)
        app.groups.load()
        val group = (app.groups.createGroup("Front Range") as NameEdit.Saved).groupId
        app.groups.setMember(group, PlaceType.RESORT, "loveland", true)
        app.compare.load()
        // Resort loveland goes into compare slot 3 and into one group before it is removed.
        app.compare.assign(3, ComparePlace(PlaceType.RESORT, "loveland"))

        assertTrue(app.resorts.remove("loveland"))
        // A second removal of the same id returns false, because nothing is left to remove.
        assertFalse(app.resorts.remove("loveland"))

        assertTrue(app.resorts.state.value.resorts.isEmpty())
        assertTrue(app.groups.state.value.data.memberships.isEmpty())
        assertNull(app.compare.state.value.slots.resortAt(3))
    }

    @Test
    fun unreadableResortsAreNeitherAddedToNorRemovedFromUntilStartFresh() = runBlocking<Unit> {
        // The file parses as JSON, but its only resort has a blank name. The test expects the
        // whole file to be treated as unreadable.
        val file = File(tmp.root, "saved_resorts.v1.json").apply { writeText("""{"version":1,"resorts":[{"id":"x","name":" "}]}""") }

        assertEquals(ResortAdd.Unavailable, app.resorts.add(saved))
        // Removal is refused too, and the file still holds resort "x" afterwards.
        assertFalse(app.resorts.remove("x"))
        assertTrue(file.readText().contains("\"x\""))

        assertTrue(app.resorts.startFresh())
        assertEquals(ResortAdd.Added, app.resorts.add(saved))
    }

    @Test
    fun checklistsStartFromTheDefaultsAndAreWrittenOnlyWhenEdited() = runBlocking<Unit> {
        val file = File(tmp.root, "checklists.v1.json")
        app.checklists.load()
        val defaults = ChecklistTemplates.defaults(clock.instant())
        assertEquals(defaults, app.checklists.state.value.checklists)
        // Loading the defaults creates no file.
        assertFalse(file.exists())

        val list = defaults.lists.first()
        // An unknown item id returns false and still writes nothing.
        assertFalse(app.checklists.toggle(list.id, "no-such-item"))
        assertFalse(file.exists())
        assertTrue(app.checklists.toggle(list.id, list.items.first().id))

        val reopened = app.restart().checklists.apply { load() }
        val item = reopened.state.value.checklists.item(list.id, list.items.first().id)!!
        assertTrue(item.isChecked)
        // The check time is stamped from the shared clock and survives the restart.
        assertEquals(clock.instant(), item.lastCheckedAt)
    }

    @Test
    fun autoResetUnchecksOnlyItemsCheckedAtLeastOneIntervalAgo() = runBlocking<Unit> {
        app.checklists.load()
        val list = app.checklists.state.value.checklists.lists.first()
        // The first two items of the first default list; the test needs at least two.
        val (early, late) = list.items
        app.checklists.toggle(list.id, early.id)
        clock.advance(Duration.ofHours(6))
        app.checklists.toggle(list.id, late.id)
        // Early was checked 12 hours before this point and late 6 hours before it.
        clock.advance(Duration.ofHours(6))

        // With a 12-hour interval, only the early item is due. 12 hours counts as at least one
        // interval, while 6 hours does not.
        assertTrue(app.checklists.applyAutoReset(ChecklistResetInterval.TWELVE_HOURS))
        val after = app.checklists.state.value.checklists
        assertFalse(after.item(list.id, early.id)!!.isChecked)
        assertTrue(after.item(list.id, late.id)!!.isChecked)
        // Nothing is left that is due, so a second reset reports no change.
        assertFalse(app.checklists.applyAutoReset(ChecklistResetInterval.TWELVE_HOURS))
    }

    @Test
    fun unreadableChecklistsRefuseEditsUntilStartFreshRestoresTheDefaults() = runBlocking<Unit> {
        // Two checklists share id "a". The test expects this to make the file unreadable even
        // though it parses.
        File(tmp.root, "checklists.v1.json").writeText("""{"version":1,"checklists":[{"id":"a","title":"A","items":[]},{"id":"a","title":"B","items":[]}]}""")
        app.checklists.load()
        val defaults = ChecklistTemplates.defaults(clock.instant())
        val first = defaults.lists.first()

        assertTrue(app.checklists.state.value.unreadable)
        assertFalse(app.checklists.toggle(first.id, first.items.first().id))

        // startFresh brings back the same defaults, and edits are accepted again.
        assertTrue(app.checklists.startFresh())
        assertEquals(defaults, app.checklists.state.value.checklists)
        assertTrue(app.checklists.toggle(first.id, first.items.first().id))
    }
}
