/*
 * Shows the introduction text as a list item in the theme's muted body style.
 * StarterPackagesContent picks the wording from whether the screen was opened from settings.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.StarterPackagesContent

@Composable
fun LazyItemScope.IntroductionItem(fromSettings: Boolean) {
    Text(
        text = StarterPackagesContent.introduction(fromSettings),
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
