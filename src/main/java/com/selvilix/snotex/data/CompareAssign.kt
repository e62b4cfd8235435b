/*
 * Sealed set of outcomes for one add-to-compare attempt; of these, only InUse carries data, a slot
 * number.
 */
package com.selvilix.snotex.data

/** Result of one add-to-compare attempt. */
sealed interface CompareAssign {
    data object Assigned : CompareAssign
    data object AlreadyThere : CompareAssign
    data class InUse(val slot: Int) : CompareAssign
    data object Unavailable : CompareAssign
    data object NotSaved : CompareAssign
    data object NoSuchSlot : CompareAssign
}
