package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Runs [DiagnosticsEventsViewModel.watchWrites] while this effect is in composition; the
 * coroutine is cancelled when the effect leaves composition.
 */
@Composable
internal fun WatchWritesEffect(viewModel: DiagnosticsEventsViewModel) {
    // Keyed on viewModel, so a new instance cancels the old watcher and starts another.
    LaunchedEffect(viewModel) { viewModel.watchWrites() }
}
