/*
 * Holds the Compare screen's fixed English wording as constants, plus small functions that build
 * phrases by inserting a slot number. It keeps no state, and callers pass the number they show, so
 * the wording follows the caller's own tile numbering.
 */
package com.selvilix.snotex.presentation

/**
 * Compare's own words.
 */
internal object CompareText {
    /** Names the destination before anything is chosen. */
    fun choosing(slotNumber: Int): String =
        "Choose a station or resort for Tile $slotNumber."

    /** Names the tile being replaced. */
    fun replacing(slotNumber: Int): String =
        "Replacing Tile $slotNumber"

    /**
     * Built only from string literals joined with +, so it still counts as a compile-time
     * constant, which const val requires.
     */
    const val BANNER =
        "Tap a tile for details. Long-press a tile, or use its ⋮ menu, " +
            "to replace or clear it. Tap an empty tile to choose a station or resort."

    /** Tile trailing-menu item. */
    const val CLEAR_TILE = "Clear tile"

    const val EMPTY_HINT = "Tap to fill this tile."

    const val IN_USE = "In use"
    /**
     * Names the occupied tile, where IN_USE names none; slot 2 gives "Already in Tile 2".
     */
    fun inUseIn(slotNumber: Int): String = "Already in Tile $slotNumber"

    const val NO_STATIONS_TITLE = "No stations yet"
    const val NO_STATIONS_BODY =
        "Add stations from the Dashboard first, then choose up to four of " +
            "them here to compare side by side."

    const val NO_RESORTS_TITLE = "No resorts yet"
    const val NO_RESORTS_BODY =
        "Add resorts from the Dashboard first, then choose one here."

    const val UNREADABLE_TITLE = "Your Compare tiles couldn't be read"
    const val UNREADABLE_BODY =
        "Nothing has been deleted, but the tiles can't be shown or changed " +
            "right now. You can start new tiles; the unreadable file is kept aside."

    /** The visible instruction on an empty tile. */
    const val EMPTY_TITLE = "Choose a place"
}
