/*
 * Adds a feedback row and a support row, split by a divider, to the caller's Column. The
 * `ColumnScope` receiver means it can only be called inside one.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.selvilix.snotex.presentation.SnoTeXWebLinks

@Composable
internal fun ColumnScope.SupportLinks(onFeedback: () -> Unit, openLink: (String) -> Unit) {
    LinkRow(
        title = "Send Feedback",
        body = "Send a suggestion or bug report by email",
        indicator = "›",
        accessibilityLabel = "Open Send Feedback",
        onClick = onFeedback,
    )
    HorizontalDivider()
    // This row only passes the fixed `SUPPORT` constant to `openLink`; the caller decides how that
    // link is opened.
    LinkRow(
        title = "Support",
        body = "Opens app.example in your browser",
        indicator = "↗",
        accessibilityLabel = "Open support",
        onClick = { openLink(SnoTeXWebLinks.SUPPORT) },
    )
}
