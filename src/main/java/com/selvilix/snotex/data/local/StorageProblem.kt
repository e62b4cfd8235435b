package com.selvilix.snotex.data.local

/** Current problems in one persistence domain. */
data class StorageProblem(
    val unreadable: Boolean = false,
    val writeFailed: Boolean = false,
)
