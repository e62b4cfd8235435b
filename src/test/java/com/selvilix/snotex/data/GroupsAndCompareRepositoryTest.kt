/*
 * Tests the groups and compare repositories, both of which accept only places already saved
 * through the station or resort repositories of the same harness. The tests load each repository
 * before editing it, make edits, then restart the harness over the same folder to check what
 * reached disk. Unreadable or unwritable files must leave the file and the state matching disk.
 * The last test swaps in an in-memory store and uses two latches to force a restore to run while a
 * removal's save is still in progress.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.DocumentStore
import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.GroupMembership
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GroupsAndCompareRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    private val app by lazy { DataHarness(tmp.root, server, clock) }
    /**
     * Lazy because app is lazy. Both stations are built only inside a test body.
     */
    private val berthoud by lazy { app.station("1050-CO-SNTL") }
    private val joeWright by lazy { app.station("663-CO-SNTL") }

    /**
     * Returns group names in the order the state holds them.
     */
    private fun groupNames(repository: GroupsRepository) = repository.state.value.data.groups.map { it.name }

    @Test
    fun stationJoinsAGroupOnlyWhileItIsSaved() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        app.groups.load()
        // The name is passed with spaces around it, and the reopened list shows "Front Range", so
        // names are trimmed before saving. The cast fails the test unless the result is Saved.
        val group = (app.groups.createGroup(" Front Range ") as NameEdit.Saved).groupId

        assertTrue(app.groups.setMember(group, PlaceType.STATION, berthoud.id, true))
        // joeWright was never added to the station repository, so setMember refuses it with false
        // and adds no membership.
        assertFalse(app.groups.setMember(group, PlaceType.STATION, joeWright.id, true))

        val reopened = app.restart().groups.apply { load() }
        assertEquals(listOf("Front Range"), groupNames(reopened))
        assertEquals(listOf(GroupMembership(group, PlaceType.STATION, berthoud.id)), reopened.state.value.data.memberships)
    }

    @Test
    fun unreadableGroupsRefuseEditsUntilStartFreshSetsThemAside() = runBlocking<Unit> {
        // Invalid text is written before load, so load finds the groups file unreadable.
        val file = File(tmp.root, "groups.v1.json").apply { writeText("not json") }
        app.groups.load()

        assertEquals(NameEdit.Unavailable, app.groups.createGroup("Front Range"))
        // The refused edit must leave the unreadable file exactly as it was written.
        assertEquals("not json", file.readText())

        assertTrue(app.groups.startFresh())
        assertTrue(app.groups.createGroup("Front Range") is NameEdit.Saved)
        // startFresh must set the old file aside under one name that begins with the file name
        // followed by ".unreadable-". Exactly one such file is expected.
        assertEquals(1, tmp.root.list()!!.count { it.startsWith("groups.v1.json.unreadable-") })
    }

    @Test
    fun failedGroupSaveThrowsAndTheStateShowsWhatIsOnDisk() = runBlocking<Unit> {
        app.groups.load()
        app.groups.createGroup("Front Range")
        // After blockWrites, the next save is expected to throw IOException. The state must then
        // list only the group that is on disk, not the one whose save failed.
        blockWrites(tmp.root, "groups.v1.json")

        assertThrows(IOException::class.java) { runBlocking { app.groups.createGroup("Summit County") } }
        assertEquals(listOf("Front Range"), groupNames(app.groups))
    }

    @Test
    fun compareTakesOnlySavedStationsAndResortsEachInOneSlot() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        app.compare.load()
        val loveland = ComparePlace(PlaceType.RESORT, "loveland")

        // The four results cover a station that is not saved, a successful assignment, a station
        // already in slot 0 (InUse carries that slot), and a resort that is not yet saved.
        assertEquals(CompareAssign.NotSaved, app.compare.assign(0, joeWright.id))
        assertEquals(CompareAssign.Assigned, app.compare.assign(0, berthoud.id))
        assertEquals(CompareAssign.InUse(0), app.compare.assign(1, berthoud.id))
        assertEquals(CompareAssign.NotSaved, app.compare.assign(1, loveland))
        app.resorts.add(Resort("loveland", "Loveland"))
        assertEquals(CompareAssign.Assigned, app.compare.assign(1, loveland))

        // Each place type has its own four slots. Berthoud is in station slot 0 and loveland in
        // resort slot 1, and both survive a restart.
        val slots = app.restart().compare.apply { load() }.state.value.slots
        assertEquals(listOf(berthoud.id, null, null, null), slots.stationIds)
        assertEquals(listOf(null, "loveland", null, null), slots.resortIds)
    }

    @Test
    fun restoringAPlaceWaitsForARemovalThatIsBeingSaved() = runBlocking<Unit> {
        val restoreSaving = CountDownLatch(1)
        val removalSaving = CountDownLatch(1)
        // In-memory store that starts with loveland in resort slot 1. The removal's save is the
        // one whose value isEmpty.
        val store = object : DocumentStore<CompareSlots> {
            var saved = CompareSlots(resortIds = listOf(null, "loveland", null, null))
            override fun load() = LoadResult.Loaded(saved)
            override fun save(value: CompareSlots) {
                // The removal's save waits (at most a second) for a restore that doesn't wait for it.
                if (value.isEmpty) removalSaving.countDown().also { restoreSaving.await(1, TimeUnit.SECONDS) }
                else restoreSaving.countDown()
                saved = value
            }
            override fun quarantineUnreadable() = false
        }
        // Both function arguments return true for any input, so the test depends only on how the
        // two saves are ordered.
        val compare = CompareRepository(store, { true }, { true }).apply { load() }
        // Runs on Dispatchers.Default so the removal can block inside save while this thread goes
        // on to call restorePlace.
        val removal = launch(Dispatchers.Default) { compare.removePlace(ComparePlace(PlaceType.RESORT, "loveland")) }
        // Waits until the removal's save has started and is blocked on restoreSaving.
        removalSaving.await()
        // If the restore waits for the removal as required, the removal's one-second await times
        // out and its save finishes first. The restore is then saved last.
        compare.restorePlace(0, ComparePlace(PlaceType.STATION, berthoud.id))
        removal.join()

        // Loveland is gone and Berthoud sits in station slot 0. Both the state and the store must
        // show this, so the removal did not overwrite the restore.
        val expected = CompareSlots(stationIds = listOf(berthoud.id, null, null, null))
        assertEquals(expected, compare.state.value.slots)
        assertEquals(expected, store.saved)
    }
}
