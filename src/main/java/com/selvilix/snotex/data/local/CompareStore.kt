package com.selvilix.snotex.data.local

import com.selvilix.snotex.domain.COMPARE_SLOT_COUNT
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.util.AppLog
import java.io.File

/**
 * Files with any other version fail to load, so changing this rejects existing files.
 */
private const val COMPARE_SCHEMA_VERSION = 1
private const val TAG = "CompareStore"
private const val RESORT = "resort"
private const val STATION = "station"

private fun CompareSlots.toRecord(): CompareSlotsRecord = CompareSlotsRecord(
    version = COMPARE_SCHEMA_VERSION,
    // All four slots are always written, so an empty one is explicit.
    slots = (0 until COMPARE_SLOT_COUNT).map { index ->
        val place = placeAt(index)
        CompareSlotRecord(
            slot = CompareSlots.slotNumber(index),
            assignment = place?.let {
                CompareAssignmentRecord(
                    kind = if (it.type == PlaceType.STATION) STATION else RESORT,
                    id = it.id,
                )
            },
        )
    },
)

/**
 * A slot number outside 1 to 4 or written twice, or an unknown `kind`,
 * makes the whole record invalid. A place repeated in two slots only empties
 * the repeats.
 */
private fun CompareSlotsRecord.toDomain(): CompareSlots {
    // An unknown version is rejected, not guessed at.
    require(version == COMPARE_SCHEMA_VERSION) { "Unsupported schema version" }
    val numbers = slots.map { it.slot }
    // This check must come before places[record.slot - 1], which would otherwise index outside the
    // array.
    require(numbers.all { it in 1..COMPARE_SLOT_COUNT }) { "A slot number is outside 1 to 4" }
    require(numbers.toSet().size == numbers.size) { "A slot is written twice" }
    // Indexed by slot minus one. Slot 3 goes to index 2.
    val places = arrayOfNulls<ComparePlace>(COMPARE_SLOT_COUNT)
    for (record in slots) {
        val assignment = record.assignment ?: continue
        val type = when (assignment.kind) {
            STATION -> PlaceType.STATION
            RESORT -> PlaceType.RESORT
            else -> error("Unknown kind of place in a slot")
        }
        places[record.slot - 1] = ComparePlace(type, assignment.id)
    }
    // A place shown in two slots at once: loading keeps the first and
    // empties the repeats.
    val seen = HashSet<ComparePlace>()
    var repeats = 0
    val unique = ArrayList<ComparePlace?>(COMPARE_SLOT_COUNT)
    for (place in places) {
        // The scan runs in slot order, not file order. The lowest-numbered slot keeps the place
        // and later repeats become empty.
        if (place != null && !seen.add(place)) {
            repeats++
            unique.add(null)
        } else {
            unique.add(place)
        }
    }
    if (repeats > 0) AppLog.w(TAG, "$repeats repeated Compare slots were ignored")
    // Both lists have four entries. A station "a" in slot 2 gives stations[1] = "a" and resorts[1]
    // = null.
    return CompareSlots(
        stationIds = unique.map { it?.takeIf { place -> place.type == PlaceType.STATION }?.id },
        resortIds = unique.map { it?.takeIf { place -> place.type == PlaceType.RESORT }?.id },
    )
}

/** Store of the Compare slots in `compare_slots.v1.json`. */
internal fun compareStore(dir: File): DocumentStore<CompareSlots> = RecordStore(
    file = File(dir, StoreFiles.COMPARE_SLOTS),
    serializer = CompareSlotsRecord.serializer(),
    toDomain = { it.toDomain() },
    toRecord = { it.toRecord() },
)
