package com.selvilix.snotex.domain

/** Display rotation, used to map gravity onto the screen axes. */
enum class ScreenRotation {
    NATURAL,
    QUARTER_ANTICLOCKWISE,
    HALF,
    QUARTER_CLOCKWISE,
    ;

    companion object {
        /**
         * Only 1–3 map to a quarter or half turn; 0 and any other value give NATURAL.
         */
        fun fromSurfaceRotation(rotation: Int): ScreenRotation = when (rotation) {
            1 -> QUARTER_ANTICLOCKWISE
            2 -> HALF
            3 -> QUARTER_CLOCKWISE
            else -> NATURAL
        }
    }
}
