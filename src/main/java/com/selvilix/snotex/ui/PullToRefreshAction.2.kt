package com.selvilix.snotex.ui

/**
 * Adapts the view model's pullToRefresh to a plain no-argument callback.
 */
private class PullToRefreshAction(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.pullToRefresh()
    }
}
