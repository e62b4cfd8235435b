package com.selvilix.snotex.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class CommitEditingOnDispose(
    private val context: Context,
    private val viewModel: ChecklistsViewModel
) :
    DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and ends any open edit.
     */
    override fun dispose() {
        // Keep the edit open while the activity is only being recreated for a configuration change.
        val activity = context.activity()
        // With no activity reachable from the context, the edit is also finished.
        if (activity == null || !activity.isChangingConfigurations) {
            viewModel.finishEditing(true)
        }
    }

}
