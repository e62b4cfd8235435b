/*
 * Checks the immutable GroupsData operations for named groups and many-to-many place memberships.
 * Every operation returns a value, and assertSame shows that a no-op returns the very same
 * instance: an unknown id, an unchanged name, an out-of-range index, or a duplicate or blank
 * member. Name checks trim, ignore case and accents, and reserve the word ungrouped. Memberships
 * can be snapshotted with their list indices and later restored into place.
 */
package com.selvilix.snotex.domain

import com.selvilix.snotex.domain.PlaceType.RESORT
import com.selvilix.snotex.domain.PlaceType.STATION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupsDataTest {

    /**
     * Fixture with groups g1 and g2; the padding and the accented é feed the trim and accent
     * checks below.
     */
    private val data = GroupsData().withGroup("g1", " Powder ").withGroup("g2", "Café")

    private fun ids(d: GroupsData) = d.groups.map { it.id }

    @Test
    fun checkNameRejectsBlankAndReturnsTrimmedName() {
        // A name that is blank after trimming is rejected, and a valid name comes back trimmed.
        assertEquals(GroupNameCheck.Blank, data.checkName("   "))
        assertEquals(GroupNameCheck.Valid("Tahoe"), data.checkName("  Tahoe "))
    }

    @Test
    fun checkNameIsCaseAndAccentInsensitiveAndReservesUngrouped() {
        assertEquals(GroupNameCheck.Duplicate, data.checkName("POWDER"))
        // Cafe followed by a combining acute accent is a different string from Café, yet it still
        // counts as a duplicate.
        assertEquals(GroupNameCheck.Duplicate, data.checkName("Cafe\u0301"))
        // ungrouped is refused even though no group carries that name.
        assertEquals(GroupNameCheck.Duplicate, data.checkName(" ungrouped "))
    }

    @Test
    fun checkNameIgnoresOnlyTheGroupBeingRenamed() {
        // Excluding g1 lets g1 take a case variant of its own name; excluding g2 still collides
        // with g1.
        assertEquals(GroupNameCheck.Valid("powder"), data.checkName("powder", excluding = "g1"))
        assertEquals(GroupNameCheck.Duplicate, data.checkName("powder", excluding = "g2"))
    }

    @Test
    fun renamedKeepsPositionAndIgnoresUnknownOrUnchangedNames() {
        // The new name is trimmed and g1 stays first.
        assertEquals(listOf(PlaceGroup("g1", "Groomers"), PlaceGroup("g2", "Café")), data.renamed("g1", " Groomers ").groups)
        assertSame(data, data.renamed("g1", "  Powder  "))
        assertSame(data, data.renamed("nope", "Other"))
    }

    @Test
    fun deletedStripsTheGroupsMemberships() {
        val members = data.withMember("g1", STATION, "s1").withMember("g2", STATION, "s1")
        val deleted = members.deleted("g1")
        assertEquals(listOf("g2"), ids(deleted))
        // Deleting g1 also removes its membership rows, while g2's row for s1 remains.
        assertEquals(listOf(GroupMembership("g2", STATION, "s1")), deleted.memberships)
        assertSame(members, members.deleted("nope"))
    }

    @Test
    fun movedLandsGroupAtTargetAndIgnoresOutOfRange() {
        val three = data.withGroup("g3", "Trees")
        // The group at from is removed and reinserted at to: g1 moves from 0 to 2, and g3 moves
        // from 2 to 0.
        assertEquals(listOf("g2", "g3", "g1"), ids(three.moved(0, 2)))
        assertEquals(listOf("g3", "g1", "g2"), ids(three.moved(2, 0)))
        // Index 3 is past the last index, 2, and -1 is negative; both return the same instance.
        assertSame(three, three.moved(0, 3))
        assertSame(three, three.moved(-1, 1))
    }

    @Test
    fun withMemberIsIdempotentManyToManyAndRejectsBlankOrUnknown() {
        val joined = data.withMember("g1", STATION, "s1").withMember("g2", STATION, "s1")
        // One place can sit in several groups. Lookups are keyed by place type as well as id, so
        // the RESORT s1 is still ungrouped.
        assertEquals(setOf("g1", "g2"), joined.groupIdsOf(STATION, "s1"))
        assertFalse(joined.isUngrouped(STATION, "s1"))
        assertTrue(joined.isUngrouped(RESORT, "s1"))
        // Re-adding a row, using a blank place id or naming an unknown group each return the same
        // instance.
        assertSame(joined, joined.withMember("g1", STATION, "s1"))
        assertSame(joined, joined.withMember("g1", STATION, " "))
        assertSame(joined, joined.withMember("nope", STATION, "s2"))
    }

    @Test
    fun withoutMemberLeavesThePlacesOtherGroups() {
        val joined = data.withMember("g1", STATION, "s1").withMember("g1", STATION, "s2").withMember("g2", STATION, "s1")
        val left = joined.withoutMember("g1", STATION, "s1")
        assertEquals(setOf("g2"), left.groupIdsOf(STATION, "s1"))
        assertEquals(listOf("s2"), left.placeIdsIn("g1", STATION))
        // Removing a membership that does not exist (RESORT s1) leaves the value unchanged.
        assertSame(joined, joined.withoutMember("g1", RESORT, "s1"))
    }

    @Test
    fun restoreReinsertsAtRecordedIndicesAndSkipsDeletedGroupsAndPresentRows() {
        val full = data.withMember("g1", STATION, "a").withMember("g1", STATION, "x").withMember("g2", STATION, "b")
            .withMember("g2", STATION, "x").withMember("g1", STATION, "c")
        // Rows in order are g1 a, g1 x, g2 b, g2 x, g1 c, so x sits at indices 1 and 3.
        val snapshot = full.membershipsOf(STATION, "x")
        assertEquals(listOf(1, 3), snapshot.map { it.index })
        val removed = full.withoutPlace(STATION, "x")
        // Restoring puts both x rows back at their recorded indices, giving an equal list.
        assertEquals(full.memberships, removed.withMembershipsRestored(snapshot).memberships)
        // Rows already present are not added again.
        assertSame(full, full.withMembershipsRestored(snapshot))
        // With g2 deleted, its x row is skipped and g1's x returns to index 1, between a and c.
        assertEquals(
            listOf("a", "x", "c"),
            removed.deleted("g2").withMembershipsRestored(snapshot).memberships.map { it.placeId },
        )
    }
}
