package com.selvilix.snotex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvilix.snotex.presentation.PendingStationRemoval
import com.selvilix.snotex.presentation.StationRemovalContent
import com.selvilix.snotex.presentation.StationRowModel
import com.selvilix.snotex.presentation.SwipeRevealRules

/**
 * Row content for a lazy list whose items must all be StationRowModel; reveal and removal state is
 * shared across rows.
 */
class StationItemContent(
    private val items: List<Any?>,
    private val onOpenStation: (StationRowModel) -> Unit,
    private val viewModel: DashboardViewModel,
    private val stationListState: LazyListState,
    private val pendingRemoval: MutableState<PendingStationRemoval?>,
    private val revealedStationId: MutableState<String?>,
    private val revealedActionLayout: MutableState<SwipeRevealRules.ActionLayout?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any other item type throws ClassCastException here.
        val model = items[index] as StationRowModel
        // Confirming removal clears the reveal first; each window lookup also stores its layout,
        // or null, in revealedActionLayout.
        StationCard(
            model = model,
            onOpenStation = { onOpenStation(model) },
            pendingRemoval = { pendingRemoval.value = PendingStationRemoval(model.stationId, model.name) },
            swipe = StationSwipe(
                actionLabel = "Remove",
                actionDescription = StationRemovalContent.dashboardActionDescription(model.name),
                isRevealed = revealedStationId.value == model.stationId,
                onRevealChange = { revealed ->
                    if (revealed) {
                        // Overwriting the shared id keeps at most one row revealed.
                        revealedStationId.value = model.stationId
                    } else if (revealedStationId.value == model.stationId) {
                        // Clears only if this row still holds the reveal, so it cannot close
                        // another row.
                        revealedStationId.value = null
                    }
                },
                onConfirmRemove = {
                    revealedStationId.value = null
                    viewModel.remove(model.stationId)
                },
                actionWindowFor = { availableWidthPx ->
                    actionWindowFor(
                        stationListState,
                        model.stationId,
                        availableWidthPx,
                    ).also { action ->
                        revealedActionLayout.value = action?.layout
                    }?.window
                },
            ),
        )
    }
}
