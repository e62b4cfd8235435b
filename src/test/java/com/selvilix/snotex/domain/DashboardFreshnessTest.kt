/*
 * Fixes how DashboardFreshness.status folds each station's freshness, last-refresh failure and
 * last fetch time into one dashboard DataStatus for a given connection state. Offline and
 * unreachable states win even when stations are stale or failed, and they still carry the newest
 * fetch time. Otherwise any failure gives Partial, staleness alone gives Outdated, and all-current
 * data gives UpToDate. Messages count stations, and a station that is both stale and failed counts
 * only once.
 */
package com.selvilix.snotex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class DashboardFreshnessTest {

    private val t1 = Instant.parse("2025-03-12T10:00:00Z")
    private val t2 = Instant.parse("2025-03-12T11:00:00Z")
    private val fresh = ObservationFreshness.Current(0)
    private val stale = ObservationFreshness.Stale(4)

    /**
     * One station's input: its freshness, whether its last refresh failed, and its last fetch
     * time, if any.
     */
    private fun input(f: ObservationFreshness, failed: Boolean = false, at: Instant? = null) =
        DashboardFreshnessInput(f, failed, at)

    private fun status(connection: ConnectionState, vararg inputs: DashboardFreshnessInput) =
        DashboardFreshness.status(inputs.toList(), connection)

    @Test
    fun offlineAndUnreachableCarryNewestFetchAndOldDataNote() {
        // The newest fetch wins (t2 over t1) and the station with no time is ignored; one of three
        // stations is stale, which produces the note.
        assertEquals(
            DataStatus.Offline(t2, "1 of 3 stations have old data"),
            status(ConnectionState.OFFLINE, input(stale, at = t1), input(fresh, at = t2), input(fresh)),
        )
        // A single failure with no stale station gives no note, so the second field is null.
        assertEquals(
            DataStatus.ServiceUnreachable(t1, null),
            status(ConnectionState.SERVICE_UNREACHABLE, input(fresh, failed = true, at = t1)),
        )
    }

    @Test
    fun nothingWithoutStationsAndOnlyAFailureWhenNoFreshnessIsKnown() {
        // No stations gives no status at all.
        assertNull(status(ConnectionState.ONLINE))
        val unknown = ObservationFreshness.Unknown
        // When every station's freshness is Unknown and one has failed, the result is an Issue
        // with a null time, even though t1 was supplied.
        assertEquals(
            DataStatus.Issue(null, "Couldn't load station data"),
            status(ConnectionState.ONLINE, input(unknown, failed = true, at = t1), input(unknown)),
        )
        // An UNKNOWN connection with nothing failed or stale gives null.
        assertNull(status(ConnectionState.UNKNOWN, input(unknown, at = t1)))
    }

    @Test
    fun upToDateFlagsAnUnverifiedConnectionAsWarning() {
        val unverified = status(ConnectionState.NOT_VERIFIED, input(fresh, at = t1))
        assertEquals(DataStatus.UpToDate(t1, connectionNotVerified = true), unverified)
        assertTrue(unverified!!.isWarning)
        assertFalse(status(ConnectionState.ONLINE, input(fresh, at = t1))!!.isWarning)
    }

    @Test
    fun staleWithoutFailuresIsOutdatedWithOneOrAllMessage() {
        // One stale station uses the singular message; the time is null because no fetch time was
        // given.
        assertEquals(DataStatus.Outdated(null, "Station has old data"), status(ConnectionState.ONLINE, input(stale)))
        // Two stale stations report the newer fetch, t2, and the message says All 2.
        assertEquals(
            DataStatus.Outdated(t2, "All 2 stations have old data"),
            status(ConnectionState.ONLINE, input(stale, at = t2), input(stale, at = t1)),
        )
    }

    @Test
    fun failuresOnASingleStationArePartial() {
        // On a lone station, stale plus failed reads needs attention, while current plus failed
        // reads couldn't update.
        assertEquals(DataStatus.Partial(null, "Station needs attention"), status(ConnectionState.ONLINE, input(stale, failed = true)))
        assertEquals(DataStatus.Partial(null, "Station couldn't update"), status(ConnectionState.ONLINE, input(fresh, failed = true)))
    }

    @Test
    fun failuresAcrossStationsCountEachStationOnce() {
        assertEquals(
            DataStatus.Partial(null, "1 of 2 stations couldn't update"),
            status(ConnectionState.ONLINE, input(fresh, failed = true), input(fresh)),
        )
        // The stale station and the failed station are distinct, so two of the three need
        // attention.
        assertEquals(
            DataStatus.Partial(null, "2 of 3 stations need attention"),
            status(ConnectionState.ONLINE, input(stale), input(fresh, failed = true), input(fresh)),
        )
        // Stale and failed on the same station count once: 1 of 2.
        assertEquals(
            DataStatus.Partial(null, "1 of 2 stations need attention"),
            status(ConnectionState.ONLINE, input(stale, failed = true), input(fresh)),
        )
    }
}
