/*
 * Tests station removal that spans the saved-station list, groups and compare. A transaction
 * record on disk lets a removal that was cut short finish on the next load. The helper saves two
 * stations, puts both in one group and puts Berthoud in compare slot 2. Tests then remove,
 * restore, or fake an interrupted removal and reload the three repositories over the same folder.
 * The transaction record is read straight from disk, to check that it returns to Idle or is never
 * written.
 */
package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.data.local.MonitoredStores
import com.selvilix.snotex.data.local.StationTransaction
import com.selvilix.snotex.data.local.stationTransactionStore
import com.selvilix.snotex.domain.GroupMembership
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StationRemovalsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val clock = TestClock(Instant.parse("2025-01-15T19:00:00Z"))
    @get:Rule val server = FakeWeatherServer(clock)
    private val app by lazy { DataHarness(tmp.root, server, clock) }
    private val berthoud by lazy { app.station("1050-CO-SNTL") }
    private val joeWright by lazy { app.station("663-CO-SNTL") }

    /**
     * Reads the transaction record from disk. Absent means it was never written.
     */
    private fun transaction() = stationTransactionStore(tmp.root).load()

    /**
     * Station ids in the order the state holds them.
     */
    private fun stationIds(app: DataHarness) = app.repository.state.value.entries.map { it.station.id }

    /** Both stations saved, both in one group, Berthoud in Compare slot 2; returns the group id. */
    private suspend fun savedInGroupAndCompare(): String {
        app.repository.load()
        app.repository.add(berthoud)
        app.repository.add(joeWright)
        app.groups.load()
        val group = (app.groups.createGroup("Front Range") as NameEdit.Saved).groupId
        app.groups.setMember(group, PlaceType.STATION, berthoud.id, true)
        app.groups.setMember(group, PlaceType.STATION, joeWright.id, true)
        app.compare.load()
        // Slot 2 is what the removal must clear and the restore must fill again.
        assertEquals(CompareAssign.Assigned, app.compare.assign(2, berthoud.id))
        return group
    }

    @Test
    fun removeTakesTheStationOutOfGroupsAndCompareAndRestorePutsEverythingBack() = runBlocking<Unit> {
        val group = savedInGroupAndCompare()

        // remove returns a token for restoring the station. The !! fails the test if it returns
        // null.
        val removed = app.stationRemovals.remove(berthoud.id)!!
        assertEquals(listOf(joeWright.id), stationIds(app))
        assertFalse(app.groups.state.value.data.isMember(group, PlaceType.STATION, berthoud.id))
        assertNull(app.compare.state.value.slots.stationAt(2))
        // A completed removal leaves the record at Idle rather than Remove.
        assertEquals(LoadResult.Loaded(StationTransaction.Idle), transaction())

        assertTrue(app.stationRemovals.restore(removed).complete)
        // A token can be restored only once. The second call reports alreadyConsumed.
        assertTrue(app.stationRemovals.restore(removed).alreadyConsumed)

        val reopened = app.restart()
        reopened.repository.load()
        reopened.groups.load()
        reopened.compare.load()
        // After a restart Berthoud is back in its sorted place, its group membership and slot 2.
        assertEquals(listOf(berthoud.id, joeWright.id), stationIds(reopened))
        assertTrue(reopened.groups.state.value.data.isMember(group, PlaceType.STATION, berthoud.id))
        assertEquals(berthoud.id, reopened.compare.state.value.slots.stationAt(2))
        assertEquals(LoadResult.Loaded(StationTransaction.Idle), transaction())
    }

    @Test
    fun removalIsRefusedWhileGroupsAreUnreadable() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        // The groups file becomes unreadable after Berthoud has been saved.
        File(tmp.root, "groups.v1.json").writeText("not json")

        assertThrows(IOException::class.java) { runBlocking { app.stationRemovals.remove(berthoud.id) } }

        // Reloading shows Berthoud still saved and no transaction record, so the refused removal
        // wrote nothing.
        app.repository.load()
        assertEquals(listOf(berthoud.id), stationIds(app))
        assertEquals(LoadResult.Absent, transaction())
    }

    @Test
    fun pendingRemoveFoundOnLoadFinishesTheGroupAndCompareCleanup() = runBlocking<Unit> {
        val group = savedInGroupAndCompare()
        // As if the process stopped after the saved list was written but before the cleanup ran.
        MonitoredStores(tmp.root).stations.save(listOf(joeWright))
        // A pending Remove record for Berthoud, next to a saved list that already omits it.
        stationTransactionStore(tmp.root).save(StationTransaction.Remove(berthoud.id))

        val reopened = app.restart()
        // Loading the station repository alone must finish the cleanup and reset the record to
        // Idle, before groups or compare are loaded.
        reopened.repository.load()

        assertEquals(LoadResult.Loaded(StationTransaction.Idle), transaction())
        reopened.groups.load()
        reopened.compare.load()
        assertEquals(
            listOf(GroupMembership(group, PlaceType.STATION, joeWright.id)),
            reopened.groups.state.value.data.memberships,
        )
        // Berthoud has left both the group and compare slot 2, and Joe Wright keeps his
        // membership.
        assertNull(reopened.compare.state.value.slots.stationAt(2))
    }

    @Test
    fun unreadableTransactionRecordHidesTheSavedStations() = runBlocking<Unit> {
        app.repository.load()
        app.repository.add(berthoud)
        // Truncated JSON in the transaction record.
        File(tmp.root, "station_transaction.v1.json").writeText("{\"operation\":")

        val reopened = app.restart().repository.apply { load() }

        // Loading completes but shows no stations, and flags them unreadable even though the
        // saved-stations file itself is intact.
        assertTrue(reopened.state.value.hasLoaded)
        assertTrue(reopened.state.value.savedStationsUnreadable)
        assertTrue(reopened.state.value.entries.isEmpty())
    }
}
