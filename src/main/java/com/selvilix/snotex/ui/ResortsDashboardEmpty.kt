/*
 * Names the empty-state cases of the resorts dashboard, with NONE as the default.
 */
package com.selvilix.snotex.ui

enum class ResortsDashboardEmpty {
    NONE,
    NO_RESORTS,
    NOTHING_IN_GROUP,
    NOTHING_UNGROUPED,
}
