/*
 * Delegates to BackButton, passing the onBack action through unchanged.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable

@Composable
internal fun ResortDetailBackButton(onBack: () -> Unit) {
    BackButton(onBack = onBack)
}
