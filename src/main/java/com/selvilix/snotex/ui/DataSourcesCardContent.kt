/*
 * Builds the link list shown in the data sources reference card from the shared link list, handing
 * each row's URL back through the supplied callback.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selvilix.snotex.presentation.DataSourcesContent

/**
 * Body rows for the Data sources reference card.
 *
 * Renders a "Learn more" heading, then walks [DataSourcesContent.links]
 * appending one [LinkRow] per entry, separated by dividers. Tapping a
 * row passes the link's URL to [openLink].
 */
internal class DataSourcesCardContent(
    private val openLink: (url: String) -> Unit,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a caller's Column; it still
     * nests its own top-start Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading semantics let accessibility services announce this title as a heading,
            // and the small bottom padding keeps it close to the first row.
            Text(
                text = "Learn more",
                modifier =
                    Modifier
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)
                        .semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            // A divider goes only before rows after the first, so three links give two dividers;
            // an empty list shows just the heading.
            DataSourcesContent.links.forEachIndexed { index, link ->
                if (index > 0) HorizontalDivider()
                // Keying remember on openLink and link keeps one click lambda across
                // recompositions until either changes.
                LinkRow(
                    title = link.title,
                    body = null,
                    indicator = "\u2197",
                    accessibilityLabel = "Open ${link.title} in your browser",
                    onClick = remember(openLink, link) { { openLink(link.url) } },
                )
            }
        }
    }
}
