/*
 * Exercises the saved-stations JSON store and the monitored store set against a fresh temporary
 * folder for each test. Each step builds a new store over the same folder, so load results reflect
 * what is on disk rather than state held in memory. The tests cover a round trip, a missing file,
 * refused documents being moved aside, a blocked write that leaves the previous document in place,
 * and a health map that records problems for each domain until a later save succeeds.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.data.blockWrites
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.GroupsData
import com.selvilix.snotex.domain.Station
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RecordStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val station = Station("1050:CO:SNTL", "Berthoud Summit", "CO", 11299.2, 39.8, -105.78, "SNTL", "America/Denver")
    /**
     * Computed on each access because TemporaryFolder's root exists only once the rule has run,
     * which is after the field initializers.
     */
    private val file get() = File(tmp.root, "saved_stations.v1.json")

    /**
     * A new store on every call, so nothing carries over between save and load except the file.
     */
    private fun store() = savedStationsStore(tmp.root)

    @Test
    fun savedDocumentLoadsBackWithNoTemporaryFileLeft() {
        store().save(listOf(station))

        assertEquals(LoadResult.Loaded(listOf(station)), store().load())
        // The folder lists only the document, so a save leaves no temporary or leftover file
        // behind.
        assertEquals(listOf(file.name), tmp.root.list()!!.toList())
        // A readable document is not moved aside.
        assertFalse(store().quarantineUnreadable())
        assertTrue(file.exists())
    }

    @Test
    fun missingFileIsAbsent() {
        assertEquals(LoadResult.Absent, store().load())
        assertFalse(store().quarantineUnreadable())
    }

    @Test
    fun badJsonOrFailedCheckIsUnreadableAndQuarantineMovesTheBytesAside() {
        // Truncated JSON that cannot be parsed.
        file.writeText("{\"version\":1,")
        assertTrue(store().load() is LoadResult.Unreadable)

        // Valid JSON whose version check fails in the decode step.
        val refused = """{"version":2,"stations":[]}"""
        file.writeText(refused)
        assertTrue(store().load() is LoadResult.Unreadable)

        // Quarantine reports true when it moved a file. Afterwards the store sees no document, and
        // the only file left is the renamed copy holding the exact refused bytes.
        assertTrue(store().quarantineUnreadable())
        assertEquals(LoadResult.Absent, store().load())
        val aside = tmp.root.listFiles()!!.single()
        assertTrue(aside.name, aside.name.startsWith("${file.name}.unreadable-"))
        assertEquals(refused, aside.readText())
    }

    @Test
    fun failedSaveThrowsAndLeavesTheOldDocument() {
        store().save(listOf(station))
        // After this, the next write to that file name must fail with IOException.
        blockWrites(tmp.root, file.name)

        assertThrows(IOException::class.java) { store().save(emptyList()) }
        // The earlier one-station document still loads, so the failed save neither replaced nor
        // truncated it.
        assertEquals(LoadResult.Loaded(listOf(station)), store().load())
    }

    @Test
    fun monitoredStoresFlagUnreadableLoadsAndFailedWritesUntilASaveSucceeds() {
        // A bare array is not a groups document, so inspect flags GROUPS as unreadable.
        File(tmp.root, "groups.v1.json").writeText("[]")
        val stores = MonitoredStores(tmp.root)
        stores.inspect()
        // The map holds only GROUPS; domains with no file get no entry.
        assertEquals(mapOf(StorageDomain.GROUPS to StorageProblem(unreadable = true)), stores.health.state.value)

        blockWrites(tmp.root, "compare_slots.v1.json")
        assertThrows(IOException::class.java) { stores.compare.save(CompareSlots()) }
        assertEquals(StorageProblem(writeFailed = true), stores.health.state.value[StorageDomain.COMPARE])

        // A successful groups save removes the GROUPS key entirely rather than storing an empty
        // problem.
        stores.groups.save(GroupsData())
        assertNull(stores.health.state.value[StorageDomain.GROUPS])
    }
}
