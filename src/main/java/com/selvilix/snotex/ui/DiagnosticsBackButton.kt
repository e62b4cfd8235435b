package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable

/**
 * The "back" control of the diagnostics events screen, delegating to the shared `BackButton`.
 */
@Composable
internal fun DiagnosticsBackButton(onBack: () -> Unit) {
    // Passes onBack through unchanged and adds no behaviour of its own.
    BackButton(onBack)
}
