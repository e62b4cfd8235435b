/*
 * Reruns onReconnection each time the host lifecycle returns to STARTED.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ReconnectionEffect(key: Any, onReconnection: suspend () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(key, lifecycle) {
        // Dropping below STARTED cancels a running call; changing key or lifecycle restarts the
        // whole effect.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            onReconnection()
        }
    }
}
