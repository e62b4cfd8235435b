/*
 * Shows a text glyph as the "more actions" marker for a filled compare tile, sized by the theme's
 * titleLarge style, and gives screen readers a label that names the tile.
 */
package com.selvilix.snotex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.selvilix.snotex.presentation.CompareTile

// "More actions" affordance drawn as a vertical ellipsis (U+22EE).
@Composable
internal fun FilledTileMoreIcon(tile: CompareTile.Filled) {
    // The glyph is text, so its size follows the typography style below rather than a fixed icon
    // size.
    Text(
        "\u22ee",
        modifier =
            Modifier.semantics {
                // tile.name for a11y announcement
                contentDescription = "More actions for ${tile.name}"
            },
        style = MaterialTheme.typography.titleLarge,
    )
}
