/*
 * Exposes pullToRefresh as a callback remembered per viewModel, so recompositions reuse it.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ResortDetailPullToRefresh(viewModel: ResortDetailViewModel): () -> Unit =
    remember(viewModel) { viewModel::pullToRefresh }
