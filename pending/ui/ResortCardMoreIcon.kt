package com.selvilix.snotex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.selvilix.snotex.presentation.ResortRowModel

@Composable
private fun ResortCardMoreIcon(row: ResortRowModel) {
    // A bare vertical-ellipsis glyph says nothing to screen readers, so the description names the
    // resort each menu belongs to.
    val resolvedModifier = Modifier.semantics {
        contentDescription = "More actions for ${row.name}"
    }
    Text(text = "\u22EE", modifier = resolvedModifier, style = MaterialTheme.typography.titleLarge)
}
