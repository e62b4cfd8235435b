package com.selvilix.snotex.ui

/**
 * State of an in-flight add or remove: whether an add or a removal is running,
 * the confirmation message to show, and the removal still awaiting confirmation.
 */
internal data class AddResortOperation(
    val isAdding: Boolean = false,
    val message: String? = null,
    val pendingRemoval: PendingPlaceRemoval? = null,
    val isRemoving: Boolean = false,
)
