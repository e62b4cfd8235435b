/*
 * Renders each stats row of the model as a DetailRowView, in list order.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable

import com.selvilix.snotex.presentation.ResortDetailModel

@Composable
internal fun ResortDetailStatsContent(model: ResortDetailModel) {
    model.stats.forEach { DetailRowView(it) }
}
