package com.selvilix.snotex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import kotlinx.coroutines.launch

@Composable
private fun ResortDetailNoPhoneSnackbar(snackbar: SnackbarHostState): () -> Unit {
    // The scope follows this composition, so a pending snackbar is cancelled when it leaves.
    val scope = rememberCoroutineScope()
    val onClosePhone = remember(scope, snackbar) {
        {
            scope.launch { snackbar.showSnackbar("No phone app found on this device.") }
            // Returns Unit rather than the launched Job to fit () -> Unit.
            Unit
        }
    }
    return onClosePhone
}
