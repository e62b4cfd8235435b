/*
 * Converts the checklist domain model to and from serializable records, and wires these mappers
 * into two RecordStore instances: one for the checklists file and one for the reset interval file.
 * Writing copies each field across and turns instants into ISO-8601 text. Reading reverses this
 * only after checking the version, blank ids and titles, and duplicate ids. The first failed check
 * throws IllegalArgumentException. The reset interval is stored by its enum name and matched by
 * exact name on read.
 */
package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.Checklist
import com.selvilix.snotex.domain.ChecklistItem
import com.selvilix.snotex.domain.ChecklistResetInterval
import com.selvilix.snotex.domain.Checklists
import java.io.File
import java.time.Instant

/** The checklists file's schema version. */
private const val CHECKLISTS_SCHEMA_VERSION = 1

/** The reset record's own schema, independent of the checklists file. */
private const val RESET_SCHEMA_VERSION = 1

private const val TAG = "ChecklistsStore"

private fun Checklists.toRecord(): ChecklistsRecord = ChecklistsRecord(
    version = CHECKLISTS_SCHEMA_VERSION,
    checklists = lists.map { checklist ->
        ChecklistRecord(
            id = checklist.id,
            title = checklist.title,
            items = checklist.items.map { item ->
                ChecklistItemRecord(item.id, item.title, item.isChecked, item.createdAt.toString(), item.lastCheckedAt?.toString())
            },
        )
    },
)

private fun ChecklistsRecord.toDomain(): Checklists {
    // A file written with any other version is refused before any field is converted.
    require(version == CHECKLISTS_SCHEMA_VERSION) { "Unsupported schema version" }
    require(checklists.all { it.id.isNotBlank() && it.title.isNotBlank() }) { "A checklist needs an id and a title" }
    // Compares the count of distinct ids to the list size, so ids a, b, a give 2 versus 3 and
    // fail.
    require(checklists.map { it.id }.toSet().size == checklists.size) { "Two checklists share an id" }

    // Items from all checklists are pooled so both item checks below span the file.
    val items = checklists.flatMap { it.items }
    require(items.all { it.id.isNotBlank() && it.title.isNotBlank() }) { "A checklist item needs an id and a title" }
    // Item ids must be unique across the whole file, not just per checklist.
    require(items.map { it.id }.toSet().size == items.size) { "Two checklist items share an id" }

    // Lists and items keep the order they were read in. A malformed timestamp makes Instant.parse
    // throw here, even after the checks above pass.
    return Checklists(
        lists = checklists.map { record ->
            Checklist(
                id = record.id,
                title = record.title,
                items = record.items.map { item ->
                    ChecklistItem(
                        id = item.id,
                        title = item.title,
                        isChecked = item.checked,
                        createdAt = Instant.parse(item.createdAt),
                        lastCheckedAt = item.lastCheckedAt?.let(Instant::parse),
                    )
                },
            )
        },
    )
}

/** The store for the whole checklists file. */
internal fun checklistsStore(dir: File): DocumentStore<Checklists> = RecordStore(
    file = File(dir, StoreFiles.CHECKLISTS),
    serializer = ChecklistsRecord.serializer(),
    toDomain = ChecklistsRecord::toDomain,
    toRecord = Checklists::toRecord,
)

/** The global reset setting, kept in its own small file. */
internal fun checklistResetStore(dir: File): DocumentStore<ChecklistResetInterval> = RecordStore(
    file = File(dir, StoreFiles.CHECKLIST_RESET),
    serializer = ChecklistResetRecord.serializer(),
    toDomain = { record ->
        require(record.version == RESET_SCHEMA_VERSION) { "Unsupported schema version" }
        // An interval this build doesn't know is rejected rather than replaced with a default.
        ChecklistResetInterval.entries.firstOrNull { it.name == record.interval }
            ?: throw IllegalArgumentException("Unknown interval")
    },
    toRecord = { interval -> ChecklistResetRecord(version = RESET_SCHEMA_VERSION, interval = interval.name) },
)
