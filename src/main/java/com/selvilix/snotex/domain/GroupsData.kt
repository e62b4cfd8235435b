package com.selvilix.snotex.domain

import java.text.Normalizer
import java.util.Locale

/**
 * The whole groups collection: the groups themselves plus the place memberships.
 *
 * Pure data plus the pure rules that keep it coherent. Every mutation returns a NEW
 * [GroupsData] and leaves the receiver untouched.
 */
data class GroupsData(
    val groups: List<PlaceGroup> = emptyList(),
    val memberships: List<GroupMembership> = emptyList(),
) {

    fun group(id: String): PlaceGroup? = groups.firstOrNull { it.id == id }

    fun isMember(groupId: String, type: PlaceType, placeId: String): Boolean =
        memberships.any { it.groupId == groupId && it.type == type && it.placeId == placeId }

    /** Ids of every group [placeId] belongs to. Empty means it is ungrouped. */
    fun groupIdsOf(type: PlaceType, placeId: String): Set<String> {
        // Using a set collapses any duplicate rows for the same group.
        val ids = mutableSetOf<String>()
        memberships.forEach { membership ->
            if (membership.type == type && membership.placeId == placeId) {
                ids.add(membership.groupId)
            }
        }
        return ids
    }

    /** True when this place is in no group at all (it is then effectively in Ungrouped). */
    fun isUngrouped(type: PlaceType, placeId: String): Boolean =
        groupIdsOf(type, placeId).isEmpty()

    /** Place ids assigned to [groupId], in membership (insertion) order. */
    fun placeIdsIn(groupId: String, type: PlaceType): List<String> {
        val ids = mutableListOf<String>()
        memberships.forEach { membership ->
            if (membership.groupId == groupId && membership.type == type) {
                ids.add(membership.placeId)
            }
        }
        return ids
    }

    /**
     * Validates a would-be group name: non-blank, and unique case- and accent-insensitively,
     * including against the reserved Ungrouped name. Accepted names are returned **trimmed**.
     *
     * [excluding] is the id of the group being renamed, so a group's own current name never
     * counts as a conflict.
     */
    fun checkName(name: String, excluding: String? = null): GroupNameCheck {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return GroupNameCheck.Blank
        val key = trimmed.folded()
        // This is compared folded, so "ungrouped" or "UNGROUPED" is also rejected.
        if (key == UNGROUPED_NAME.folded()) return GroupNameCheck.Duplicate
        groups.forEach { group ->
            if (group.id != excluding && group.name.folded() == key) {
                return GroupNameCheck.Duplicate
            }
        }
        return GroupNameCheck.Valid(trimmed)
    }

    fun withGroup(id: String, name: String): GroupsData =
        copy(groups = groups + PlaceGroup(id = id, name = name.trim()))

    /**
     * Renames a group. Returns `this` for an unknown id or when the trimmed name is unchanged.
     */
    fun renamed(id: String, name: String): GroupsData {
        val index = groups.indexOfFirst { it.id == id }
        if (index < 0) return this
        val trimmed = name.trim()
        // The comparison is made after trimming, so a rename that only adds surrounding spaces
        // changes nothing.
        if (groups[index].name == trimmed) return this
        val updated = groups.toMutableList().apply { this[index] = this[index].copy(name = trimmed) }
        return copy(groups = updated)
    }

    /** Deletes a group and strips its membership rows in the same atomic step. */
    fun deleted(id: String): GroupsData {
        // Memberships are filtered as well, so no row ever points at a removed group.
        if (groups.none { it.id == id }) return this
        return GroupsData(
            groups = groups.filter { it.id != id },
            memberships = memberships.filter { it.groupId != id },
        )
    }

    /**
     * Moves the group at [from] to [to]. Only orderable groups are addressable — Ungrouped
     * is not part of [groups].
     */
    fun moved(from: Int, to: Int): GroupsData {
        // Out-of-range indices are silently ignored rather than thrown.
        if (from == to || from !in groups.indices || to !in groups.indices) return this
        val updated = groups.toMutableList()
        // The target index is applied after removal, so the group ends exactly at [to]. For
        // example, [A, B, C] moved from 0 to 2 gives [B, C, A].
        updated.add(to, updated.removeAt(from))
        return copy(groups = updated)
    }

    /**
     * Assigns a place to a group. Idempotent and many-to-many: a place already in this group is
     * returned unchanged, and joining one group never leaves another (a place may be in several).
     * A blank id or an unknown group is rejected rather than stored as a membership.
     */
    fun withMember(groupId: String, type: PlaceType, placeId: String): GroupsData {
        // Each of these guards returns the receiver unchanged, so repeated or invalid joins never
        // add rows.
        if (placeId.isBlank() || groups.none { it.id == groupId } ||
            isMember(groupId, type, placeId)
        ) {
            return this
        }
        return copy(
            memberships = memberships + GroupMembership(
                groupId = groupId,
                type = type,
                placeId = placeId,
            ),
        )
    }

    /** Removes the one membership (place stays in its other groups). */
    fun withoutMember(groupId: String, type: PlaceType, placeId: String): GroupsData {
        if (!isMember(groupId, type, placeId)) return this
        return copy(
            memberships = memberships.filterNot {
                it.groupId == groupId && it.type == type && it.placeId == placeId
            },
        )
    }

    /**
     * Snapshot of every membership [placeId] has, each with the list index it occupied — so
     * [withMembershipsRestored] can put them back where they were.
     */
    fun membershipsOf(type: PlaceType, placeId: String): List<IndexedMembership> {
        val found = mutableListOf<IndexedMembership>()
        memberships.forEachIndexed { index, membership ->
            if (membership.type == type && membership.placeId == placeId) {
                found.add(IndexedMembership(index, membership))
            }
        }
        return found
    }

    /**
     * Re-inserts previously removed memberships at their recorded indices (clamped to the
     * current size). Memberships whose group no longer exists, with a blank place id, or that
     * are already present are skipped.
     */
    fun withMembershipsRestored(taken: List<IndexedMembership>): GroupsData {
        var updated = memberships
        // Sorting matters because the recorded indices refer to the original list, not the one
        // being rebuilt.
        taken.sortedBy { it.index }.forEach { entry ->
            val membership = entry.membership
            val groupExists = groups.any { it.id == membership.groupId }
            // Stale snapshots are tolerated. A group deleted since the snapshot, or a row that is
            // already back, is skipped rather than duplicated.
            if (!groupExists || membership.placeId.isBlank() || membership in updated) return@forEach
            val rows = updated.toMutableList()
            // Entries are inserted in ascending index order, so each insertion lands where it was
            // before the later ones are added back. For example, rows taken from indices 1 and 3
            // of a five-row list go back at 1 (size 4) and then at 3, which rebuilds the original
            // order. An index past the end is clamped to append.
            rows.add(entry.index.coerceIn(0, rows.size), membership)
            updated = rows
        }
        // Returns the same instance when nothing was inserted, so callers can detect a no-op.
        return if (updated == memberships) this else copy(memberships = updated)
    }

    /** Drops every membership of a place. */
    fun withoutPlace(type: PlaceType, placeId: String): GroupsData {
        if (memberships.none { it.type == type && it.placeId == placeId }) return this
        return copy(
            memberships = memberships.filterNot { it.type == type && it.placeId == placeId },
        )
    }

    companion object {
        /** The reserved empty-membership group's name, used to reject a colliding user name. */
        const val UNGROUPED_NAME = "Ungrouped"

        /**
         * Case- and accent-insensitive folding for uniqueness: canonically decompose so a
         * precomposed "é" and a decomposed "e" + U+0301 are the SAME name, drop the now-separate
         * combining marks, and fold case.
         */
        private fun String.folded(): String = Normalizer
            .normalize(this, Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
            .lowercase(Locale.ROOT)

        /**
         * Matches whole runs of marks, so a letter carrying several accents folds to the bare
         * letter.
         */
        private val COMBINING_MARKS = Regex("\\p{M}+")
    }
}
