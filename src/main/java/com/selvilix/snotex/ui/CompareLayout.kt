package com.selvilix.snotex.ui

/**
 * Compare tile layout rule. Two tiles per row are used when the font-scale-adjusted tile
 * width is at least MIN_ADJUSTED_TILE_DP; otherwise one tile per row.
 */
object CompareLayout {
    private const val SIDE_PADDING_DP = 32f
    private const val GUTTER_DP = 12f
    private const val MIN_ADJUSTED_TILE_DP = 130f

    fun columns(screenWidthDp: Int, fontScale: Float): Int =
        if (scaleAdjustedTileWidth(screenWidthDp, fontScale, 2) >= MIN_ADJUSTED_TILE_DP) 2 else 1

    fun scaleAdjustedTileWidth(screenWidthDp: Int, fontScale: Float, columns: Int): Float {
        // Any other count throws IllegalArgumentException.
        require(columns in 1..2)
        val available = screenWidthDp - SIDE_PADDING_DP - GUTTER_DP * (columns - 1)
        // Example: 360dp at scale 1.0 gives (360 - 32 - 12) / 2 = 158, so two tiles; at scale 1.3
        // about 121.5, so one.
        return available / columns / fontScale
    }
}
