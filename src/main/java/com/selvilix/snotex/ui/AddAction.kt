/*
 * Returns the view model's add method as a bound no-argument callback.
 */
package com.selvilix.snotex.ui

import androidx.compose.runtime.Composable

@Composable
fun AddAction(
    viewModel: StarterPackagesViewModel,
): () -> Unit = viewModel::add
