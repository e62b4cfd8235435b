/*
 * Immutable state of the compare screen that keeps its tiles and flags public and its station
 * entries, resorts and slot assignments private. Chooser lookups pass those private lists to
 * ComparePresenter, and assignment names are resolved against them.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.CompareSlots
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.StationEntry
import com.selvilix.snotex.presentation.ChooserModel
import com.selvilix.snotex.presentation.ComparePresenter
import com.selvilix.snotex.presentation.CompareTile

/**
 * The defaults describe a screen that has not loaded yet, with no tiles, no places and no assigned
 * slots.
 */
class CompareUi(
    val hasLoaded: Boolean = false,
    val unreadable: Boolean = false,
    val savedStationsUnreadable: Boolean = false,
    val savedResortsUnreadable: Boolean = false,
    val canEdit: Boolean = false,
    val hasStations: Boolean = false,
    val hasResorts: Boolean = false,
    val tiles: List<CompareTile> = emptyList(),
    val status: StatusBadgeUi? = null,
    val isRefreshing: Boolean = false,
    val message: String? = null,
    private val entries: List<StationEntry> = emptyList(),
    private val resorts: List<Resort> = emptyList(),
    private val slots: CompareSlots = CompareSlots(),
) {
    /**
     * This overload passes only the station entries to the presenter; the typed overload also
     * passes the resorts.
     */
    fun chooser(slot: Int): ChooserModel? = ComparePresenter.chooser(slot, slots, entries)
    fun chooser(slot: Int, type: PlaceType): ChooserModel? =
        ComparePresenter.chooser(slot, type, slots, entries, resorts)

    fun assignment(slot: Int): ComparePlace? = slots.placeAt(slot)

    /**
     * Returns null when the slot is empty or when the assigned id is absent from its list, for
     * example a resort id that does not appear in resorts.
     */
    fun assignmentName(slot: Int): String? = when (val place = assignment(slot)) {
        null -> null
        else -> when (place.type) {
            PlaceType.STATION -> {
                entries.firstOrNull { it.station.id == place.id }?.station?.name
            }
            PlaceType.RESORT -> {
                resorts.firstOrNull { it.id == place.id }?.name
            }
        }
    }
}
