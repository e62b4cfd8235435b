package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

/**
 * The `ColumnScope` receiver means this must be called inside a `Column`.
 */
@Composable
internal fun ColumnScope.SupportLinks(onFeedback: () -> Unit, openLink: (String) -> Unit) {
    // "›" marks an in-app screen and "↗" marks a page opened outside the app through `openLink`.
    LinkRow(
        label = "Send Feedback",
        subtitle = "Send a suggestion or bug report by email",
        value = "›",
        contentDescription = "Open Send Feedback",
        onClick = onFeedback,
    )
    HorizontalDivider()
    LinkRow(
        label = "Support",
        subtitle = "Opens support-site.example in your browser",
        value = "↗",
        contentDescription = "Open support",
        onClick = { openLink("https://support-site.example/support.html") },
    )
}
