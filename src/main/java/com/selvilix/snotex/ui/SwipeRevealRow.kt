/*
 * Lets a row slide sideways under a horizontal drag to uncover a tappable action button, and runs
 * a callback when a composition entry goes away for good. SwipeRevealRow keeps the slide distance
 * in revealPx. Drag deltas move it directly, and a spring animation settles it. The caller owns
 * the revealed flag: it receives changes through onRevealedChange and passes them back through
 * revealed. When a drag ends, the SwipeRevealRules decision and, if supplied, the
 * visibleActionWindow lookup choose between opening and closing. DropUndoWhenLeft walks the
 * Context wrapper chain to the Activity so that a configuration change does not count as leaving.
 */
package com.selvilix.snotex.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.selvilix.snotex.presentation.SwipeRevealRules
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Floor for the action's width, passed to SwipeRevealRules.actionWidth together with the measured
 * label width plus padding.
 */
private val MIN_ACTION_WIDTH = 88.dp
/**
 * Floor for the action's height; the larger of this and the label height, in pixels, is the
 * minimum visibleActionWindow is asked for.
 */
private val MIN_ACTION_HEIGHT = 48.dp
/**
 * Applied on both sides of the label, so it counts twice in the width passed to actionWidth, and
 * it is also the button's inner horizontal padding.
 */
private val ACTION_PADDING = 16.dp

/** Extra background width drawn beneath the shifted content. */
private val UNDERLAP = 12.dp

/**
 * Row whose content swipes aside to reveal a single action button behind it. When
 * [visibleActionWindow] is given, the action only opens if it returns a window, which then bounds
 * the action's vertical placement.
 */
@Composable
fun SwipeRevealRow(
    revealed: Boolean,
    onRevealedChange: (Boolean) -> Unit,
    actionLabel: String,
    actionDescription: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    visibleActionWindow: (suspend (minHeightPx: Int) -> SwipeRevealRules.ActionWindow?)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Turns physical drag deltas and velocities into reveal units: in LTR a leftward drag
    // (negative delta) increases revealPx, in RTL a rightward one does, e.g. delta -30 with sign 1
    // adds 30.
    val sign = if (layoutDirection == LayoutDirection.Ltr) 1f else -1f
    val scope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelLarge
    // Measured row width in pixels, 0 until the first onSizeChanged; it feeds actionWidth, so the
    // action width can change after the first layout, which restarts the settle effect.
    var rowWidth by remember { mutableFloatStateOf(0f) }
    // Current slide distance in pixels; 0 is closed and actionWidth is fully open, and both the
    // content offset and the background width read it.
    val revealPx = remember { mutableFloatStateOf(0f) }
    // True between drag start and stop so the settle effect does not fight the finger.
    val dragging = remember { mutableStateOf(false) }
    // The running settle animation, kept so a later settle or a new drag can cancel it.
    val settling = remember { mutableStateOf<Job?>(null) }
    // Window returned by visibleActionWindow for the current open state; null makes the background
    // fill the row height.
    val actionWindow = remember { mutableStateOf<SwipeRevealRules.ActionWindow?>(null) }

    // Replaces any running settle with a spring towards the target offset.
    fun animateTo(target: Float, velocity: Float = 0f) {
        // Cancelling first keeps at most one settle animation writing revealPx; the new spring
        // starts from wherever the cancelled one stopped.
        settling.value?.cancel()
        settling.value =
            scope.launch {
                // The velocity seeds the spring so a fling carries its speed into the settle.
                animate(revealPx.floatValue, target, velocity, spring(stiffness = Spring.StiffnessMedium)) { value, _ ->
                    revealPx.floatValue = value
                }
            }
    }

    val paddingPx = with(density) { ACTION_PADDING.toPx() }
    // Measured in pixels and re-measured only when the label, style or density changes.
    val labelSize =
        remember(actionLabel, labelStyle, density) {
            textMeasurer
                .measure(actionLabel, labelStyle)
                .size
        }
    // The candidate width is the label width plus padding on both sides, e.g. a 60 px label at
    // density 2 gives 60 + 32 + 32 = 124 px, handed to the rules with the row width and the
    // minimum width in pixels.
    val actionWidth =
        SwipeRevealRules.actionWidth(
            labelSize.width + paddingPx * 2f,
            rowWidth,
            with(density) { MIN_ACTION_WIDTH.toPx() },
        )
    // The label height is already in pixels, so the dp minimum is rounded to pixels before
    // comparing.
    val minActionHeight = maxOf(labelSize.height, with(density) { MIN_ACTION_HEIGHT.roundToPx() })
    // Each delta moves revealPx directly, without animation, and the rules clamp the result
    // against actionWidth.
    val draggableState =
        rememberDraggableState { delta ->
            revealPx.floatValue = SwipeRevealRules.clamp(revealPx.floatValue - delta * sign, actionWidth)
        }
    // Settle to the requested state whenever it or the action width changes.
    LaunchedEffect(revealed, actionWidth) {
        // Restarting this effect does not stop a spring already running, because animateTo
        // launches in the remembered scope rather than the effect's own.
        val target = if (revealed) actionWidth else 0f

        // Leave the offset alone while the user is dragging.
        if (!dragging.value && revealPx.floatValue != target) {
            animateTo(target)
        }
    }

    // Two layers in one Box: the action background first, then the content drawn over it.
    Box(
        modifier = modifier.onSizeChanged { rowWidth = it.width.toFloat() },
    ) {
        // Action background, drawn only while the content is shifted.
        if (revealPx.floatValue > 0f) {
            // Matches the row's size so the end alignment puts the action at the edge the sliding
            // content uncovers.
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                val measuredWindow = actionWindow.value
                // Without a window the background spans the full height; with one it is pinned to
                // the top-end corner, moved down by top pixels and sized to the window's pixel
                // height.
                val presenceModifier =
                    if (measuredWindow == null) {
                        Modifier
                            .fillMaxHeight()
                    } else {
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset { IntOffset(0, measuredWindow.top) }
                            .height(with(density) { measuredWindow.height.toDp() })
                    }
                // Grows with revealPx plus the underlap, so its start edge stays beneath the
                // shifted content instead of lining up with the content's edge.
                Box(
                    modifier =
                        Modifier
                            .then(presenceModifier)
                            .width(with(density) { (revealPx.floatValue + UNDERLAP.toPx()).toDp() })
                            .clip(MaterialTheme.shapes.medium)
                            .background(MaterialTheme.colorScheme.errorContainer),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // requiredWidth keeps the button at the full open width even while the
                    // background is narrower mid-drag, so the label does not reflow, and the
                    // background's clip hides the overflow; a tap first asks the caller to close
                    // the row, then runs the action.
                    Box(
                        modifier =
                            Modifier
                                // Same width as the fully opened drag offset.
                                .requiredWidth(with(density) { actionWidth.toDp() })
                                .fillMaxHeight()
                                .semantics {
                                    role = Role.Button
                                    contentDescription = actionDescription
                                }.clickable(
                                    onClickLabel = actionDescription,
                                    role = Role.Button,
                                    onClick = {
                                        onRevealedChange(false)
                                        onAction()
                                    },
                                ).padding(horizontal = ACTION_PADDING),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = actionLabel,
                            style = labelStyle,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // The offset lambda reads revealPx during placement, so sliding repositions the content
        // without recomposing it; dragging stays disabled while actionWidth is 0.
        Box(
            modifier =
                Modifier
                    .offset { IntOffset(-revealPx.floatValue.roundToInt(), 0) }
                    .draggable(
                        state = draggableState,
                        orientation = Orientation.Horizontal,
                        enabled = actionWidth > 0f,
                        onDragStarted = {
                            settling.value?.cancel()
                            dragging.value = true
                        },
                        onDragStopped = { velocity ->
                            dragging.value = false
                            val leadingVelocity = velocity * -sign
                            val settlesOpen =
                                SwipeRevealRules.settle(revealPx.floatValue, actionWidth, leadingVelocity) ==
                                    SwipeRevealRules.Settle.OPEN

                            // Opening waits for the action window; if that is cancelled, the row closes.
                            val openWindow =
                                if (settlesOpen) {
                                    // Opening needs OPEN from the rules and, when a window
                                    // callback exists, a non-null window; e.g. OPEN with a null
                                    // window closes the row and clears actionWindow. A cancelled
                                    // lookup closes the row and is rethrown so the handler still
                                    // ends as cancelled.
                                    try {
                                        visibleActionWindow?.invoke(minActionHeight)
                                    } catch (cancelled: CancellationException) {
                                        animateTo(0f)
                                        throw cancelled
                                    }
                                } else {
                                    // A settle to closed never calls visibleActionWindow.
                                    null
                                }
                            val shouldReveal = settlesOpen && (visibleActionWindow == null || openWindow != null)
                            actionWindow.value = openWindow.takeIf { shouldReveal }
                            onRevealedChange(shouldReveal)
                            animateTo(if (shouldReveal) actionWidth else 0f, leadingVelocity)
                        },
                    ),
        ) {
            content()
        }
    }
}

/**
 * Calls [onLeave] when this leaves the composition or [key] changes, except while the host
 * activity is changing configuration.
 */
@Composable
fun DropUndoWhenLeft(
    key: Any,
    onLeave: () -> Unit,
) {
    // Captured during composition because onDispose runs outside it and cannot read composition
    // locals.
    val context = LocalContext.current
    DisposableEffect(key) {
        onDispose {
            // isChangingConfigurations is true while the activity is being recreated, so disposal
            // then is not treated as leaving; with no host activity the flag is false and onLeave
            // runs.
            val changingConfiguration = context.findHostActivity()?.isChangingConfigurations == true
            if (!changingConfiguration) onLeave()
        }
    }
}

/**
 * Follows baseContext links until an Activity turns up; tailrec keeps long wrapper chains from
 * growing the stack, and any context that is neither ends the search with null.
 */
private tailrec fun Context.findHostActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findHostActivity()
        else -> null
    }
