package com.selvilix.snotex.ui

/**
 * Invoking this calls pullToRefresh on the receiver bound at construction.
 */
internal class PullToRefreshAction(private val receiver: CompareViewModel) : () -> Unit by receiver::pullToRefresh
