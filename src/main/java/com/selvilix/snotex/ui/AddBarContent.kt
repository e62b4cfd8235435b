/*
 * Fills a row with a small spinner while isAdding is true, and with the state's add label
 * otherwise.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.AddBarContent(ui: StarterPackagesUi) {
    if (ui.isAdding) {
        // The content description lets screen readers announce progress while the text label is
        // absent.
        CircularProgressIndicator(
            modifier = Modifier
                .size(20.dp)
                .semantics { contentDescription = "Adding the stations" },
            strokeWidth = 2.dp,
        )
    } else {
        Text(ui.addLabel)
    }
}
