package com.selvilix.snotex.ui

/**
 * Invoking this calls startFresh on the receiver bound at construction.
 */
internal class StartFreshAction(private val receiver: CompareViewModel) : () -> Unit by receiver::startFresh
