package com.selvilix.snotex.ui

import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

@Suppress("TopLevelPropertyNaming")
internal val lambda_2 = ComposableSingletonsGroupsScreensKt.lambda_2

/** The groups screen's "new group" button, shown only once groups have loaded and are readable.
 * Writes the button's width into [newGroupButtonWidth] whenever its size changes. */
@Composable
private fun GroupsScreenFab(
    nameText: MutableState<String>,
    nameProblem: MutableState<String>,
    nameTarget: MutableState<String>,
    density: Density,
    ui: State<GroupsUi>,
    newGroupButtonWidth: MutableState<Dp>,
) {
    val groupsUi = ui.value
    // Nothing is shown while loading or when groups cannot be read, so no new group can be started
    // then.
    if (groupsUi.hasLoaded && !groupsUi.groupsUnreadable) {
        // An empty id and name open the dialog for a new group rather than a rename.
        val onNewGroup: () -> Unit = remember(nameText, nameProblem, nameTarget) {
            { openNameDialog(nameText, nameProblem, nameTarget, "", "") }
        }
        // Converts pixels to Dp at the current density, e.g. 320 px at density 2.0 gives 160.dp.
        val onMeasured: (IntSize) -> Unit = remember(density) {
            { size -> newGroupButtonWidth.value = with(density) { size.width.toDp() } }
        }
        ExtendedFloatingActionButton(
            onClick = onNewGroup,
            modifier = Modifier.onSizeChanged(onMeasured),
            content = lambda_2,
        )
    }
}
