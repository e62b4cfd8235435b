package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Button item for a lazy list; a click only sets confirmReset to true and leaves the checkboxes as
 * they are.
 */
internal class ResetButtonItem(
    private val confirmReset: MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Keyed on confirmReset so recompositions reuse the same click lambda.
        val onReset = remember(confirmReset) { { confirmReset.value = true } }
        OutlinedButton(
            onClick = onReset,
            modifier = Modifier.padding(top = 8.dp),
            content = @Composable { Text("Reset All Checkboxes") }
        )
    }
}
