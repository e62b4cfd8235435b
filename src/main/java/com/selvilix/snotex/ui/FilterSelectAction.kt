/*
 * Turns a filter choice into a call to the view model's select method, usable wherever a
 * filter-taking function is expected.
 */
package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.DashboardFilter

internal class FilterSelectAction(private val viewModel: DashboardViewModel) : (DashboardFilter) -> Unit {
    override fun invoke(filter: DashboardFilter) {
        viewModel.select(filter)
    }
}
