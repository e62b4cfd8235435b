/*
 * Marks a chooser row as free, current, or used by another numbered slot.
 */
package com.selvilix.snotex.presentation

sealed interface ChooserStatus {
    data object Available : ChooserStatus
    data object Current : ChooserStatus
    data class InUse(val slotNumber: Int) : ChooserStatus
}
