package com.selvilix.snotex.domain

/**
 * The Compare screen's four slots. A slot holds a station or a browse
 * resort — never both — so what a Compare card shows is unambiguous.
 *
 * An immutable value plus named transitions. A rejected edit (a place already
 * in another slot, an empty clear) leaves the slots exactly as they were.
 */
data class CompareSlots(
    val stationIds: List<String?> = List(COMPARE_SLOT_COUNT) { null },
    // Parallel to [stationIds], one entry per slot: at most one of the pair is
    // non-null.
    val resortIds: List<String?> = List(COMPARE_SLOT_COUNT) { null },
) {
    // Any list that breaks these rules makes the constructor throw, so every transition below must
    // build valid lists or return this.
    init {
        require(stationIds.size == COMPARE_SLOT_COUNT) { "Compare has exactly 4 slots" }
        require(resortIds.size == COMPARE_SLOT_COUNT) { "Compare has exactly 4 slots" }
        // A slot holds a station or a resort, never both.
        stationIds.indices.forEach { slot ->
            require(stationIds[slot] == null || resortIds[slot] == null) { "A slot cannot hold two places" }
        }
        // At most one slot per station, and one per resort — no station or
        // resort fills two slots.
        listOf("station" to stationIds.filterNotNull(), "resort" to resortIds.filterNotNull()).forEach { (kind, ids) ->
            ids.forEach {
                // Null marks an empty slot, so a blank id would otherwise count as a filled slot.
                require(it.isNotBlank()) { "A slot cannot hold a blank $kind id" }
            }
            // The set drops repeats, so ["a", "a"] gives set size 1 against list size 2 and fails.
            require(ids.toSet().size == ids.size) { "A $kind cannot be in two slots" }
        }
    }

    val isEmpty: Boolean get() = stationIds.all { it == null } && resortIds.all { it == null }

    // getOrNull makes an out-of-range slot such as -1 or 4 read as empty instead of throwing.
    fun stationAt(slot: Int): String? = stationIds.getOrNull(slot)

    fun resortAt(slot: Int): String? = resortIds.getOrNull(slot)

    /** The place in [slot], station first — a slot holds at most one. */
    fun placeAt(slot: Int): ComparePlace? = stationAt(slot)?.let { ComparePlace(PlaceType.STATION, it) }
        ?: resortAt(slot)?.let { ComparePlace(PlaceType.RESORT, it) }

    /** The slot a station occupies, or null — across all slots. */
    fun slotOf(stationId: String): Int? = stationIds.indexOf(stationId).takeIf { it >= 0 }

    /** The slot a station already occupies other than [excluding], or null. */
    fun slotHolding(stationId: String, excluding: Int? = null): Int? =
        slotOf(stationId)?.takeIf { excluding == null || it != excluding }

    /** The slot holding this exact place, across all slots. */
    fun slotOf(place: ComparePlace): Int? = when (place.type) {
        // The lookup is per kind, so a station and a resort sharing one id never match each other.
        PlaceType.STATION -> stationIds.indexOf(place.id)
        PlaceType.RESORT -> resortIds.indexOf(place.id)
    }.takeIf { it >= 0 }

    /** The slot this place already occupies other than [excluding], or null. */
    fun slotHolding(place: ComparePlace, excluding: Int? = null): Int? =
        slotOf(place)?.takeIf { excluding == null || it != excluding }

    /** Put a station into [slot], displacing what was there. */
    fun assign(slot: Int, stationId: String): CompareAssignment = assign(slot, ComparePlace(PlaceType.STATION, stationId))

    /** Put a place into [slot], displacing what was there. */
    fun assign(slot: Int, place: ComparePlace): CompareAssignment {
        // The range check runs first; later steps would otherwise treat a bad slot as empty and
        // index out of bounds.
        if (slot !in stationIds.indices) return CompareAssignment.NoSuchSlot
        if (placeAt(slot) == place) return CompareAssignment.AlreadyThere
        // A place held elsewhere is refused, not moved, so the slots stay unchanged.
        slotHolding(place, excluding = slot)?.let { return CompareAssignment.InUse(it) }
        // Both lists are written at the slot, so a resort placed over a station nulls the station
        // entry and the slot never holds two places.
        return CompareAssignment.Assigned(
            CompareSlots(
                stationIds = stationIds.toMutableList().also { it[slot] = place.id.takeIf { place.type == PlaceType.STATION } },
                resortIds = resortIds.toMutableList().also { it[slot] = place.id.takeIf { place.type == PlaceType.RESORT } },
            ),
        )
    }

    /**
     * Put [place] back into [slot]. This never overwrites other work — it is a
     * no-op unless `slot` holds nothing and the place sits in no slot elsewhere.
     */
    fun withPlaceRestored(slot: Int, place: ComparePlace): CompareSlots {
        // These guards rule out AlreadyThere and InUse, so assign should only yield Assigned here.
        if (slot !in stationIds.indices || placeAt(slot) != null || slotOf(place) != null) return this
        return (assign(slot, place) as? CompareAssignment.Assigned)?.slots ?: this
    }

    /** [slot] emptied back to the seed — a repeat is a no-op. */
    fun cleared(slot: Int): CompareSlots {
        // An out-of-range slot also reads null here, so it returns this unchanged.
        if (placeAt(slot) == null) return this
        return CompareSlots(
            stationIds = stationIds.toMutableList().also { if (slot in it.indices) it[slot] = null },
            resortIds = resortIds.toMutableList().also { if (slot in it.indices) it[slot] = null },
        )
    }

    /** Free the slot [stationId] holds, if any — nothing fills it. */
    fun withoutStation(stationId: String): CompareSlots = slotOf(stationId)?.let(::cleared) ?: this

    // Only the slot of the matching kind is freed.
    fun withoutPlace(place: ComparePlace): CompareSlots = slotOf(place)?.let(::cleared) ?: this

    /**
     * Keep only the saved stations' slots; a station slot whose id is not in
     * [savedIds] is freed. Browse-resort slots are left as they are.
     */
    fun onlySaved(savedIds: Set<String>): CompareSlots {
        // An empty savedIds frees every station slot. Returning this when nothing changed skips a
        // new instance.
        val pruned = stationIds.map { it?.takeIf(savedIds::contains) }
        return if (pruned == stationIds) this else CompareSlots(stationIds = pruned, resortIds = resortIds)
    }

    companion object {
        /**
         * Slots are zero-based inside but shown one-based: slot 0 gives "slot-1".
         */
        fun slotId(slot: Int): String = "slot-${slotNumber(slot)}"

        fun slotNumber(slot: Int): Int = slot + 1
    }
}
