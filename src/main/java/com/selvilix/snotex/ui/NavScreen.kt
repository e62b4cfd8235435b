/*
 * Reads the current navigation state and hands it to ScreenOf with a callback that overwrites that
 * state.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvilix.snotex.AppContainer

@Composable
fun NavScreen(
    container: AppContainer,
    navState: MutableState<NavState>,
) {
    val state = navState.value
    // Keyed on navState, so recompositions reuse the same lambda until a different state holder is
    // passed in.
    val push =
        remember(navState) {
            { next: NavState -> navState.value = next }
        }
    ScreenOf(container, state, push)
}
