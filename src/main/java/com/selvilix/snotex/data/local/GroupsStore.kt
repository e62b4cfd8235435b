package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.GroupMembership
import com.selvilix.snotex.domain.GroupsData
import com.selvilix.snotex.domain.PlaceGroup
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.util.AppLog
import java.io.File

private const val GROUPS_SCHEMA_VERSION = 1
private const val RESORT = "resort"
private const val STATION = "station"
private const val TAG = "GroupsStore"

private fun PlaceType.toWire(): String = when (this) {
    PlaceType.STATION -> STATION
    PlaceType.RESORT -> RESORT
}

/**
 * An unknown string throws here rather than being skipped, so one bad membership makes the whole
 * groups document fail to load.
 */
private fun placeTypeFromWire(value: String): PlaceType = when (value) {
    STATION -> PlaceType.STATION
    RESORT -> PlaceType.RESORT
    else -> throw IllegalArgumentException("Unknown kind of place in a group")
}

/** Saved-place groups on the versioned document contract. */
fun groupsStore(dir: File): DocumentStore<GroupsData> = RecordStore(
    file = File(dir, StoreFiles.GROUPS),
    serializer = GroupsRecord.serializer(),
    toDomain = { record ->
        require(record.version == GROUPS_SCHEMA_VERSION) { "Unsupported schema version" }
        require(record.groups.map { it.id }.toSet().size == record.groups.size) {
            "Two groups share an id"
        }
        require(record.groups.all { it.id.isNotBlank() && it.name.isNotBlank() }) {
            "A group needs an id and a name"
        }
        // Sort order first, then name ignoring case, then id.
        val groups = record.groups.sortedWith(
            compareBy<GroupRecord> { it.sortOrder }
                .thenComparator { a, b ->
                    String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name)
                }
                .thenBy { it.id }
        ).map { g ->
            PlaceGroup(g.id, g.name.trim())
        }
        val groupIds = groups.map { it.id }.toHashSet()
        // Repeated memberships and those pointing at a missing group or a blank place are dropped.
        val memberships = LinkedHashSet<GroupMembership>()
        var ignored = 0
        for (m in record.memberships) {
            // The type is parsed before the orphan check below, so an unknown kind fails the load
            // even for a membership that would have been dropped.
            val membership = GroupMembership(
                groupId = m.groupId,
                type = placeTypeFromWire(m.itemType),
                placeId = m.itemId,
            )
            // Because the checks short-circuit, add only runs for memberships with a known group
            // and a non-blank place. A false from add means an equal membership was already kept;
            // insertion order still follows the record.
            if (membership.groupId !in groupIds || membership.placeId.isBlank() || !memberships.add(membership)) {
                ignored++
            }
        }
        if (ignored > 0) {
            // Only the count is logged, not which memberships were dropped.
            AppLog.w(TAG, "$ignored repeated or orphaned group memberships were ignored")
        }
        GroupsData(groups, memberships.toList())
    },
    toRecord = { data ->
        GroupsRecord(
            version = GROUPS_SCHEMA_VERSION,
            groups = data.groups.mapIndexed { index, g ->
                GroupRecord(id = g.id, name = g.name, sortOrder = index)
            },
            memberships = data.memberships.map { m ->
                GroupMembershipRecord(m.groupId, m.type.toWire(), m.placeId)
            },
        )
    },
)
