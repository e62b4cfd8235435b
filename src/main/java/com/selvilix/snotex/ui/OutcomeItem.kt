/*
 * Places the outcome lines in the lazy list through OutcomeCard.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.OutcomeItem(lines: List<String>) {
    OutcomeCard(lines)
}
