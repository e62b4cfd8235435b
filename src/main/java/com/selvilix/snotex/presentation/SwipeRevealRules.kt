package com.selvilix.snotex.presentation

/**
 * Pure settle rules for a one-sided swipe-reveal (drag a dashboard row to expose a Remove action).
 *
 * Revealed distance is the row's travel in [0, actionWidth].
 */
object SwipeRevealRules {

    /** Open once the row crosses half the action width. */
    const val OPEN_SHARE = 0.5f

    /** An opening fling must also clear this share of the action width to open. */
    const val MIN_FLING_TRAVEL_SHARE = 0.15f

    /** An opening fling at least this fast may open the row; a closing fling this fast shuts it unconditionally. */
    const val FLING_VELOCITY = 800f

    /**
     * Upper bound on the action width as a share of the row: a 300 row allows at most 150.
     */
    const val MAX_ROW_SHARE = 0.5f

    /**
     * The action width: at least [minimum], but no more than half the row.
     */
    fun actionWidth(content: Float, row: Float, minimum: Float): Float {
        if (row <= 0f) return 0f
        // The row cap wins over the minimum, e.g. content 60, minimum 72: row 400 gives 72, row
        // 120 gives 60.
        return minOf(content.coerceAtLeast(minimum), row * MAX_ROW_SHARE)
    }

    /**
     * The viewport geometry row reveal depends on.
     */
    data class ActionLayout(
        val itemOffset: Int,
        val itemSize: Int,
        val viewportStart: Int,
        val viewportEnd: Int,
    )

    /**
     * A null expected layout always counts as changed.
     */
    fun actionLayoutChanged(expected: ActionLayout?, actual: ActionLayout?): Boolean =
        expected == null || expected != actual

    /** The currently-visible slice of the Remove action, relative to the opened row's top edge. */
    data class ActionWindow(val top: Int, val height: Int)

    /**
     * The on-screen Remove geometry after clipping to the scroll viewport, or null when the visible
     * part is shorter than [minimum].
     */
    fun actionWindow(
        itemOffset: Int,
        itemSize: Int,
        viewportStart: Int,
        viewportEnd: Int,
        minimum: Int,
    ): ActionWindow? {
        if (itemSize <= 0 || viewportEnd <= viewportStart || minimum <= 0) return null
        /**
         * Both edges clamp into the item, e.g. offset -30, size 100, viewport 0..500: top 30,
         * bottom 100, height 70; a fully off-screen item gets height 0, hence null.
         */
        val top = (viewportStart - itemOffset).coerceIn(0, itemSize)
        val bottom = (viewportEnd - itemOffset).coerceIn(0, itemSize)
        return ActionWindow(top, bottom - top).takeIf { it.height >= minimum }
    }

    /**
     * The signed scroll delta that makes enough of the action visible: 0 when it already is, null when
     * the item or viewport is too small.
     */
    fun scrollForAction(
        itemOffset: Int,
        itemSize: Int,
        viewportStart: Int,
        viewportEnd: Int,
        minimum: Int,
    ): Int? {
        // The item and the viewport must each be able to show the minimum, or no scroll can
        // satisfy it.
        if (itemSize < minimum || minimum <= 0 || viewportEnd - viewportStart < minimum) return null

        if (actionWindow(itemOffset, itemSize, viewportStart, viewportEnd, minimum) != null) return 0

        val itemBottom = itemOffset + itemSize
        return if (itemOffset < viewportStart) {
            // The item sticks out above, giving a negative delta, e.g. bottom 40, start 0, minimum
            // 48: -8 leaves 48 visible.
            itemBottom - viewportStart - minimum
        } else {
            // Below or partly below the end, e.g. offset 470, end 500, minimum 48: 18.
            itemOffset - viewportEnd + minimum
        }
    }

    /** Clamp an in-flight drag offset to the revealable range [0, width]; a degenerate width clamps to closed. */
    fun clamp(revealed: Float, width: Float): Float {
        // A zero or negative width pins the row closed.
        if (width <= 0f) return 0f
        return revealed.coerceIn(0f, width)
    }

    /** Where a drag settles on release: open (show the action) or closed. */
    enum class Settle { OPEN, CLOSED }

    /**
     * Settle a release at [revealed] with [openingVelocity] (positive = dragging open). A fast opening fling
     * opens only once it clears [MIN_FLING_TRAVEL_SHARE] of the action width; a fast closing fling shuts
     * regardless of position; otherwise decide by crossing [OPEN_SHARE] of the action width.
     */
    fun settle(
        revealed: Float,
        width: Float,
        openingVelocity: Float,
    ): Settle {
        if (width <= 0f) return Settle.CLOSED
        // A fast opening fling still needs some travel: width 80 needs 12 or more, otherwise it
        // closes.
        if (openingVelocity >= FLING_VELOCITY) {
            return if (revealed >= width * MIN_FLING_TRAVEL_SHARE) Settle.OPEN else Settle.CLOSED
        }
        if (openingVelocity <= -FLING_VELOCITY) return Settle.CLOSED
        // Slow release: width 80 opens at 40 or more.
        return if (revealed >= width * OPEN_SHARE) Settle.OPEN else Settle.CLOSED
    }
}
