package com.selvilix.snotex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.selvilix.snotex.domain.Resort

class ResortsItem(
    val items: List<Resort>,
    private val uiState: State<AddResortUi>,
    private val viewModel: AddResortViewModel
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must be within items, otherwise the lookup throws.
        val item = items[index]
        // In group mode membership is checked against the group, otherwise against the saved resorts
        val isInitiallySaved =
            (if (uiState.value.forGroup) {
                uiState.value.inGroupIds
            } else {
                uiState.value.savedIds
            }).contains(item.id)
        ListItem(
            headlineContent = {
                ResortHeadline(
            		item,
            	)
            },
            supportingContent = {
                ResortSupporting(
            		item,
            	)
            },
            trailingContent = {
                if (isInitiallySaved) {
                    // Rows already saved or in the group show a status label instead of an add
                    // button.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            if (uiState.value.forGroup) {
                                "In group"
                            } else {
                                "Added"
                            },
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Removal is offered only outside group mode, so group members show the
                        // label alone.
                        if (!(uiState.value.forGroup)) {
                            // Keyed on view model and item only, so state changes reuse the same
                            // handler.
                            val onClick = 
                            remember(
                                viewModel,
                                item,
                                {
                                    ResortClickAction(
                                		viewModel
                                		, item,
                                	)
                                }
                            )
                            // Disabled while an add or a remove is already running.
                            TextButton(
                                onClick = onClick,
                                enabled = !(uiState.value.isRemoving || uiState.value.isAdding),
                                content = ComposableSingletons.ResortScreensKt.lambda12
                            )
                        }
                    }
                } else {
                    // Rows not yet saved or in the group get an add button.
                    val onClick = 
                    remember(
                        viewModel,
                        item,
                        {
                            ResortFilledClickAction(
                        		viewModel
                        		, item,
                        	)
                        }
                    )
                    // Adding stays disabled while data is unreadable, groups are unavailable, the
                    // group is gone, or an add or remove is running.
                    FilledTonalButton(
                        onClick = onClick,
                        enabled = !(uiState.value.unreadable || uiState.value.groupsUnavailable || uiState.value.groupGone || uiState.value.isAdding || uiState.value.isRemoving),
                        content = ComposableSingletons.ResortScreensKt.lambda13
                    )
                }
            }
        )
    }
}
