package com.selvilix.snotex.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class ClearWhenClosedEffect(
    private val context: Context,
    private val reset: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // A configuration change (e.g. rotation) keeps the state.
        val activity = context.findActivity()
        // Without an activity to ask, the state is always reset on dispose.
        if (activity == null || !activity.isChangingConfigurations) reset()
    }
}
