package com.selvilix.snotex.domain

/** The result of putting a place in a compare slot. */
sealed interface CompareAssignment {

    /** In the set. */
    data class Assigned(val slots: CompareSlots) : CompareAssignment

    /** Already somewhere in this set. */
    data object AlreadyThere : CompareAssignment

    /** That slot holds somebody else. */
    data class InUse(val slot: Int) : CompareAssignment

    /**
     * The requested slot is not one of the set's slots.
     */
    data object NoSuchSlot : CompareAssignment
}
