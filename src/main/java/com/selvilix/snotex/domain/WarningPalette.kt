package com.selvilix.snotex.domain

/**
 * Canonical ARGB values for the warning (caution) color. A light orange in dark theme,
 * a dark amber in light theme.
 */
internal object WarningPalette {
    /** Warning accent. `0xFFFFB86B` dark, `0xFF8A5100` light. */
    fun argb(dark: Boolean): Long = if (dark) 0xFFFFB86BL else 0xFF8A5100L
}
