/*
 * Places a notice message in the lazy list by wrapping NoticeCard.
 */
package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.NoticeItem(message: String) {
    NoticeCard(message)
}
