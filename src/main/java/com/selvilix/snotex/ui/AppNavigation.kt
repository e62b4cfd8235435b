/*
 * Maps each Tab to a Material icon and draws every Tab entry as one item, either in a bottom
 * navigation bar or in a side rail. Both versions take the same selected/onSelect pair, so the
 * caller owns which tab is selected, and a click only reports the tab through onSelect. The caller
 * chooses between them with rememberIsWideWindow, which compares the configuration's current
 * screen width in dp with 600.
 */
package com.selvilix.snotex.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration

/**
 * The when is used as an expression and has no else branch, so adding a Tab entry won't compile
 * until it is given an icon here.
 */
private val Tab.icon: ImageVector
    get() = when (this) {
        Tab.DASHBOARD -> Icons.Filled.Home
        Tab.GROUPS -> Icons.Filled.List
        Tab.COMPARE -> Icons.Filled.Star
        Tab.TOOLS -> Icons.Filled.Build
        Tab.MORE -> Icons.Filled.Menu
    }

/** The five tabs along the bottom of a compact window. */
@Composable
internal fun AppNavigationBar(selected: Tab, onSelect: (Tab) -> Unit) {
    NavigationBar {
        // Items follow the declaration order of Tab.entries, and an item is selected when it
        // equals selected. The icon is decorative because its description is null, so the label
        // Text is what names the tab.
        Tab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}

/** The five tabs down the side of a wide window. */
@Composable
internal fun AppNavigationRail(selected: Tab, onSelect: (Tab) -> Unit) {
    // This mirrors AppNavigationBar item for item, so a change to one should be made to the other
    // or the two layouts drift apart.
    NavigationRail {
        Tab.entries.forEach { tab ->
            NavigationRailItem(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}

/** Whether the window is wide enough (600 dp, Material's medium width) for the rail. */
@Composable
internal fun rememberIsWideWindow(): Boolean = LocalConfiguration.current.screenWidthDp >= 600
