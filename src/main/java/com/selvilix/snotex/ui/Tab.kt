/*
 * Lists the five tabs, each with the label shown for it.
 */
package com.selvilix.snotex.ui

enum class Tab(
    val label: String,
) {
    DASHBOARD("Dashboard"),
    GROUPS("Groups"),
    COMPARE("Compare"),
    TOOLS("Tools"),
    MORE("More"),
}
